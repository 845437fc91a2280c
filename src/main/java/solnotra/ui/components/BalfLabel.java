package solnotra.ui.components;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * A label whose text colour follows dark mode and the theme.
 */
public class BalfLabel extends JLabel {

    private final boolean built;

    public BalfLabel(String text, Color foreground) {
        super(text);
        setForeground(foreground);
        built = true;
    }

    @Override
    public Color getForeground() {
        return built ? Palette.foreground(super.getForeground()) : super.getForeground();
    }
}
