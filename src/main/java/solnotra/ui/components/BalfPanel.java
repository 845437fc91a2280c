package solnotra.ui.components;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel whose background follows dark mode and the theme.
 */
public class BalfPanel extends JPanel {

    /**
     * Stays false while the JPanel constructor runs, because that constructor reads getBackground
     * before this class's fields are set.
     */
    private final boolean built;

    public BalfPanel() {
        super();
        built = true;
    }

    public BalfPanel(LayoutManager layout) {
        super(layout);
        built = true;
    }

    @Override
    public Color getBackground() {
        // While the superclass constructor runs, the look and feel must see its own colour.
        return built ? Palette.background(super.getBackground()) : super.getBackground();
    }
}
