/*
 * Builds a Windows service name from a process name and a short hash of the installation
 * directory, so separate installs of one process usually get different names.
 */
package com.appdynamics.common.executor.command.windows;

import com.appdynamics.common.executor.command.CommandHelper;
import com.google.common.hash.Hashing;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.lang3.text.WordUtils;

public abstract class WindowsCommandHelper
{
  private WindowsCommandHelper() {}

  public static String generateServiceName(String processName)
  {
    // the service name includes the process name and a base-32 encoded
    // murmur3_32 hash of the absolute installation path.
    final Path homeDir = CommandHelper.getPathToHomeDir();
    final String homeDirString = homeDir.toAbsolutePath().toString();
    int hash = Hashing.murmur3_32().hashString(homeDirString, StandardCharsets.UTF_8).asInt();
    // Math.abs leaves Integer.MIN_VALUE negative, which then appears as a leading minus in the
    // base-32 text.
    hash = Math.abs(hash);
    final String homeDirHashString = BigInteger.valueOf(hash).toString(32).toUpperCase();

    final String serviceName = processName.replace('-', ' ');
    // For "my-app" and a hash of 12345 (base 32 "C1P") the result is "AppDynamics My App C1P";
    // capitalize only raises first letters and leaves the rest unchanged.
    return WordUtils.capitalize(AppServiceConstants.SERVICE_NAME_PREFIX + ' ' + serviceName + ' ' + homeDirHashString, ' ');
  }
}
