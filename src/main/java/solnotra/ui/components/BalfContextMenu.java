package solnotra.ui.components;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * A right-click menu in the given colours, or in dark colours while dark mode is on.
 */
public class BalfContextMenu extends JPopupMenu {

    private final Color background;
    private final Color foreground;
    private final Color hover;
    private final Color border;
    private final boolean built;

    private final MenuPainting.Colours colours = new MenuPainting.Colours() {
        @Override
        public Color hoverBackground() {
            return Palette.dark() ? new Color(80, 82, 86) : hover;
        }

        @Override
        public Color hoverForeground() {
            return Palette.textOn(hoverBackground());
        }

        @Override
        public Color lineColour() {
            return Palette.dark() ? new Color(90, 90, 90) : border;
        }
    };

    /**
     * @param background the menu colour
     * @param foreground the text colour
     * @param hover      the colour of the entry under the mouse
     * @param border     the colour of the outline and separators
     */
    public BalfContextMenu(Color background, Color foreground, Color hover, Color border) {
        this.background = background;
        this.foreground = foreground;
        this.hover = hover;
        this.border = border;
        built = true;
    }

    @Override
    public Color getBackground() {
        if (!built) {
            return super.getBackground();
        }
        return Palette.dark() ? Palette.DARK_RAISED : background;
    }

    private Color itemForeground() {
        return Palette.dark() ? Palette.DARK_FOREGROUND : foreground;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            setBorder(BorderFactory.createLineBorder(colours.lineColour()));
        }
        super.setVisible(visible);
    }

    public static class MenuItem extends JMenuItem {
        private final BalfContextMenu menu;

        public MenuItem(String text, BalfContextMenu menu) {
            super(text);
            this.menu = menu;
            setOpaque(false);
            setBorder(new EmptyBorder(4, 6, 4, 12));
            updateUI();
        }

        @Override
        public void updateUI() {
            if (menu == null) {
                super.updateUI();
            } else {
                setUI(new MenuPainting.ItemUI(menu.colours));
            }
        }

        @Override
        public Color getForeground() {
            return menu == null ? super.getForeground() : menu.itemForeground();
        }
    }

    public static class Separator extends MenuPainting.LineSeparator {
        public Separator(BalfContextMenu menu) {
            super(menu.colours);
        }
    }
}
