package velvozo;

import org.jdesktop.application.Application;

/**
 * The application whose context gives MainUI its resource map and action map, including the
 * framework's "quit" action behind the Exit button.
 */
public class VelvozoApp extends Application {

    @Override
    protected void startup() {
        new MainUI().setVisible(true);
    }
}
