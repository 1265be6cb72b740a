/*
 * Reads an action class by reflection. Its Action annotation gives the name and description, its
 * public executeTyped method gives the positional parameters, and its one-argument @Option methods
 * give the options. getOptionThrow sorts a command-line argument into option or positional, and
 * toString builds the help text from the same data, so help and parsing follow the same
 * annotations.
 */
package onyx.cli.core.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import onyx.cli.core.Action;
import onyx.cli.core.IToolAction;
import onyx.cli.core.Option;
import onyx.cli.core.Parameter;
import onyx.cli.util.StringPadder;

/**
 * What the annotations of a tool action class declare: its name, parameters and options.
 */
public class ToolActionInfo {
    private static final String EXECUTE_METHOD = "executeTyped";

    private final Class<? extends IToolAction> cls;
    private final Action action;
    private final Method executeMethod;
    private final List<OptionInfo> options = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public ToolActionInfo(Class<?> cls) {
        // The cast is unchecked because of erasure, so no check happens here.
        this.cls = (Class<? extends IToolAction>) cls;
        this.action = cls.getAnnotation(Action.class);
        // getMethods includes inherited public methods; the first one named executeTyped is kept,
        // or null when there is none.
        this.executeMethod = Arrays.stream(cls.getMethods())
                                   .filter(cur -> cur.getName().equals(EXECUTE_METHOD))
                                   .findFirst().orElse(null);
        for (Method cur : cls.getMethods()) {
            Option option = cur.getAnnotation(Option.class);
            // Only methods with exactly one parameter count, since OptionInfo reads parameter type
            // 0 to decide whether a value follows the option.
            if (option != null && cur.getParameterCount() == 1)
                options.add(new OptionInfo(option, cur));
        }
        // Sorting by name orders both the help listing and the lookup order in getOptionThrow.
        options.sort(Comparator.comparing(OptionInfo::getName));
    }

    /**
     * The annotated name, or the class name when the class has no {@link Action}.
     */
    public String getName() {
        return action != null ? action.name() : cls.getSimpleName();
    }

    public String getDescription() {
        return action != null ? action.description() : "";
    }

    public Class<? extends IToolAction> getCls() {
        return cls;
    }

    /**
     * @return the executeTyped method, or null when the class has none.
     */
    public Method getExecuteMethod() {
        return executeMethod;
    }

    public List<ParameterInfo> getParameters() {
        List<ParameterInfo> ret = new ArrayList<>();
        if (executeMethod != null) {
            Class<?>[] types = executeMethod.getParameterTypes();
            Annotation[][] annotations = executeMethod.getParameterAnnotations();
            // Types and annotation arrays are indexed alike, so entry i pairs a type with its
            // annotations; a parameter without @Parameter gets a null annotation and is shown by
            // its type's simple name.
            for (int i = 0; i < types.length; ++i) {
                Parameter parameter = (Parameter) Arrays.stream(annotations[i])
                                                        .filter(cur -> cur instanceof Parameter)
                                                        .findFirst().orElse(null);
                ret.add(new ParameterInfo(parameter, types[i]));
            }
        }
        return ret;
    }

    /**
     * Finds the option written as "-name". An argument starting with "-" that names no option is
     * an unknown option.
     *
     * @return the option, or null for a positional argument while throwIfUnknown is false.
     */
    public OptionInfo getOptionThrow(String arg, boolean throwIfUnknown) {
        // Exact match only: for an option named quality, "-quality" matches, while "-q" and
        // "quality" do not.
        for (OptionInfo cur : options) {
            if (arg.equals("-" + cur.getName()))
                return cur;
        }
        // Any other argument with a leading dash is rejected as an unknown option, including a
        // negative number such as "-5".
        if (arg.startsWith("-"))
            throw new IllegalArgumentException("Unknown option '" + arg + "'!");
        // When throwIfUnknown is set, positional arguments are no longer expected, so a plain
        // argument becomes an error instead of a null result.
        if (throwIfUnknown)
            throw new IllegalArgumentException("Unexpected argument '" + arg + "' after the options!");
        return null;
    }

    /**
     * The action's help: its usage, parameters and options.
     */
    @Override
    public String toString() {
        List<ParameterInfo> params = getParameters();
        StringBuilder sb = new StringBuilder();
        sb.append("Usage: ").append(getName()).append(' ')
          .append(params.stream().map(ParameterInfo::toString).collect(Collectors.joining(" ")))
          .append(options.isEmpty() ? "" : " [options]").append('\n');
        sb.append("  ").append(getDescription()).append('\n');
        // The column width is 2 more than the longest parameter label or option name with its
        // dash. Example: parameters "src" and "[dst]" and option quality give max(5, 8) + 2 = 10,
        // so each description starts after the 2-space indent and 10 padded characters.
        int width = 2 + Math.max(params.stream().map(cur -> cur.toString().length()).max(Integer::compare).orElse(0),
                                 options.stream().map(cur -> cur.getName().length() + 1).max(Integer::compare).orElse(0));
        if (!params.isEmpty())
            sb.append("Parameters:\n");
        for (ParameterInfo cur : params) {
            String description = cur.getParameter() != null ? cur.getParameter().description() : "";
            sb.append("  ").append(StringPadder.pad(cur.toString(), width)).append(description).append('\n');
        }
        if (!options.isEmpty())
            sb.append("Options (after the parameters):\n");
        for (OptionInfo cur : options) {
            // Options that take a value show its type after the description, e.g. " <int>" for an
            // int setter; boolean options show nothing.
            String value = cur.isArgumentRequired() ? " <" + cur.getSetter().getParameterTypes()[0].getSimpleName() + ">" : "";
            sb.append("  ").append(StringPadder.pad("-" + cur.getName(), width)).append(cur.getDescription()).append(value).append('\n');
        }
        return sb.toString();
    }
}
