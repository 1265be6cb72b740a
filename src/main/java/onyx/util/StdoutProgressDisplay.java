package onyx.util;

/**
 * Shows a progress percentage on one console line that overwrites itself.
 */
public class StdoutProgressDisplay {
    public void showProgress(int percent) {
        System.out.print("\rProgress: " + percent + "%");
        if (percent >= 100)
            System.out.println();
        System.out.flush();
    }
}
