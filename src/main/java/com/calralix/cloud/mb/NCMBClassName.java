package com.calralix.cloud.mb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  The {@code NCMBClassName} annotation specifies that all instances of {@code className} should be
 *  stored by the superclass in the class name specified in the class name parameter.
 *  This is to configure between the NCMB collection and the NCMBObject subclass.
 */

@Inherited
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface NCMBClassName {
    // RUNTIME retention keeps this readable by reflection, and @Inherited passes it on to
    // subclasses of an annotated class.
    String className();
}
