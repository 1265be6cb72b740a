package onyx.cli.core.impl;

import java.io.File;

import onyx.cli.core.IDefaultValueProvider;
import onyx.cli.core.types.ExistingFolder;

/**
 * The default destination: the folder "&lt;source name&gt;_dest" beside the source folder, the
 * first parameter.
 */
public class DestinationFolderProvider implements IDefaultValueProvider {
    @Override
    public Object getDefaultValue(Object[] parametersSoFar) throws Exception {
        File srcFolder = ((ExistingFolder) parametersSoFar[0]).getNestedValue().getCanonicalFile();
        return new File(srcFolder.getParentFile(), srcFolder.getName() + "_dest");
    }
}
