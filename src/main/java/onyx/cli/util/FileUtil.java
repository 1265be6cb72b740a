package onyx.cli.util;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

public class FileUtil {
    /**
     * Adds all files inside the given folder path to the result, if its a single
     * file then the result is this path.
     */
    public static void getFilesRecursive(File fileOrfolder, Vector<String> result) throws Exception {
        if (fileOrfolder.isDirectory()) {
            String[] subFiles = fileOrfolder.list();
            for (String cur : subFiles) {
                getFilesRecursive(new File(fileOrfolder.getAbsoluteFile() +  "/" + cur), result);
            }
        }else {
            result.add(fileOrfolder.getAbsolutePath());
        }
    }
    
    
    /**
     * The paths of all files inside the folder, relative to it with "/", sorted.
     */
    public static List<String> getRelativeFilesRecursive(File folder) throws Exception {
        Vector<String> files = new Vector<>();
        getFilesRecursive(folder, files);
        String folderPath = folder.getAbsolutePath() + File.separator;
        return files.stream()
                    .map(cur -> cur.substring(folderPath.length()).replace(File.separatorChar, '/'))
                    .sorted()
                    .collect(Collectors.toList());
    }

    /**
     * Searches in all given files for the file with 
     * the latest modification time.
     * 
     * @return file with latest modification time, or null if none of the files exists.
     */
    public static File getLatestFile(File...files) {
        File latest = null;
        for (File cur: Arrays.stream(files)
                             .filter(candidate -> candidate != null && candidate.exists())
                             .collect(Collectors.toList())) {
            if (latest == null)
                latest = cur;
            else if (cur.lastModified() > latest.lastModified())
                latest = cur;
        }
        return latest;
    }
}
