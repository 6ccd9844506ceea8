/*
 * Builds the main window on the Swing event thread and checks that its label and buttons take
 * their texts and icons from the application's resources. It also checks that the Exit button asks
 * the application to quit.
 */
package velvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.Test;

public class MainUITest {

    /**
     * Maps every component in the tree by name; a later component with the same name replaces an
     * earlier one.
     */
    private static void collect(Container c, Map<String, Component> named) {
        for (Component child : c.getComponents()) {
            named.put(child.getName(), child);
            if (child instanceof Container)
                collect((Container) child, named);
        }
    }

    @Test
    public void windowShowsResourceTextsAndExitQuits() throws Exception {
        Map<String, Component> named = new LinkedHashMap<>();
        SwingUtilities.invokeAndWait(() -> collect(new MainUI().getContentPane(), named));
        assertEquals("Velvozo E-Book Sales", ((JLabel) named.get("jLabel1")).getText());
        String[] buttons = { "addSalesData_btn", "Add Sales Data", "addTitle_btn", "Add Title",
            "getTitleInfo_btn", "Get Title Info", "salesInfo_btn", "Sales Info",
            "salesCharts_btn", "Sales Charts", "exitApp_btn", "Exit" };
        // Names and expected texts alternate in the array, so each step takes one pair.
        for (int i = 0; i < buttons.length; i += 2) {
            AbstractButton button = (AbstractButton) named.get(buttons[i]);
            assertEquals(buttons[i + 1], button.getText());
            assertTrue(button.getIcon() != null);
        }

        // The Exit button asks the application to quit; a listener that refuses keeps the test alive.
        boolean[] asked = { false };
        // Refusing the exit keeps the test JVM running; the flag lives in a one-element array so
        // the anonymous class can set it.
        Application.getInstance(VelvozoApp.class).addExitListener(new Application.ExitListener() {
            public boolean canExit(EventObject event) {
                asked[0] = true;
                return false;
            }

            public void willExit(EventObject event) {
            }
        });
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) named.get("exitApp_btn")).doClick());
        assertTrue(asked[0]);
    }
}
