package onyx.cli.core.impl;

import java.lang.reflect.Method;

import onyx.cli.core.Option;

/**
 * An option of an action: its annotation and the setter it calls.
 */
public class OptionInfo {
    private final Option option;
    private final Method setter;

    public OptionInfo(Option option, Method setter) {
        this.option = option;
        this.setter = setter;
    }

    public String getName() {
        return option.name();
    }

    public String getDescription() {
        return option.description();
    }

    public Method getSetter() {
        return setter;
    }

    /**
     * A boolean option may stand alone, every other one takes a value.
     */
    public boolean isArgumentRequired() {
        return setter.getParameterTypes()[0] != boolean.class;
    }
}
