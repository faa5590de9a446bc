/*
 * Immutable Feature value holding a name, the version it was enabled since and whether it is
 * enabled now, with fluent accessors such as name() and a package-private constructor.
 */
package com.appdynamics.common.util.feature;

import com.appdynamics.common.framework.version.Version;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter @ToString @Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
class SimpleFeature implements Feature
{
    private final String name;
    private final Version enabledSince;
    private final boolean enabledNow;
}
