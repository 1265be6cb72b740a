package onyx.cli.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a positional parameter of executeTyped. A parameter with a default value provider is
 * optional.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
    String name();

    String description();

    Class<? extends IDefaultValueProvider> defaultValueProvider() default IDefaultValueProvider.class;
}
