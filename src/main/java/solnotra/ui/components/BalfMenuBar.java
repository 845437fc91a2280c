package solnotra.ui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * A flat menu bar in the window's colours, for the strip under a BalfTitleBar. Its menus and
 * items are the nested classes, each built against the bar so they share its colours: the bar
 * takes dark mode and the theme, the popups are light or dark, and hovered entries take the pane
 * colour.
 */
public class BalfMenuBar extends JMenuBar {

    private final Color background;
    private final Color foreground;
    private Color paneColour = Palette.ACCENT;

    private final MenuPainting.Colours colours = new MenuPainting.Colours() {
        @Override
        public Color hoverBackground() {
            return paneColour;
        }

        @Override
        public Color hoverForeground() {
            return Palette.textOn(paneColour);
        }

        @Override
        public Color lineColour() {
            return Palette.dark() ? new Color(90, 90, 90) : new Color(215, 215, 215);
        }
    };

    /**
     * @param background the bar colour
     * @param foreground the colour of the menu titles on the bar
     */
    public BalfMenuBar(Color background, Color foreground) {
        this.background = background;
        this.foreground = foreground;
        setOpaque(true);
        setBorder(new EmptyBorder(2, 4, 2, 4));
    }

    /**
     * Sets the colour of hovered and open menu entries.
     */
    public void setPaneColour(Color colour) {
        paneColour = colour;
        repaint();
    }

    private Color popupBackground() {
        return Palette.dark() ? Palette.DARK_RAISED : new Color(250, 250, 250);
    }

    private Color popupForeground() {
        return Palette.dark() ? Palette.DARK_FOREGROUND : new Color(30, 30, 30);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Palette.background(background));
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Adds a search field at the right-hand end of the bar.
     *
     * @return the field, for the caller to read and listen to
     */
    public BalfSearchBox addSearchBox() {
        BalfSearchBox box = new BalfSearchBox();
        add(Box.createHorizontalGlue());
        add(box);
        add(Box.createHorizontalStrut(6));
        revalidate();
        return box;
    }

    /**
     * A plain copy of the bar for the macOS screen menu bar, which cannot show custom painting.
     * Each copied item shares its original's model, so clicking it runs the original's listeners
     * and enabling or ticking one does the same to the other; the menus are copied as they are
     * now.
     */
    public JMenuBar toJMenuBar() {
        JMenuBar plain = new JMenuBar();
        for (Component c : getComponents()) {
            if (c instanceof JMenu) {
                plain.add((JMenu) plainCopy((JMenu) c));
            }
        }
        return plain;
    }

    private static JMenuItem plainCopy(JMenuItem item) {
        JMenuItem copy;
        if (item instanceof JMenu) {
            JMenu menu = new JMenu(item.getText());
            for (Component c : ((JMenu) item).getMenuComponents()) {
                if (c instanceof JMenuItem) {
                    menu.add(plainCopy((JMenuItem) c));
                } else if (c instanceof JPopupMenu.Separator) {
                    menu.addSeparator();
                }
            }
            copy = menu;
        } else {
            copy = item instanceof JCheckBoxMenuItem ? new JCheckBoxMenuItem(item.getText()) : new JMenuItem(item.getText());
            copy.setModel(item.getModel());
            copy.setAccelerator(item.getAccelerator());
            copy.setToolTipText(item.getToolTipText());
            item.addPropertyChangeListener("text", e -> copy.setText(item.getText()));
        }
        copy.setVisible(item.isVisible());
        return copy;
    }

    /**
     * A menu: a title on the bar, or a submenu inside another menu.
     */
    public static class Menu extends JMenu {
        private final BalfMenuBar bar;

        public Menu(String text, BalfMenuBar bar) {
            super(text);
            this.bar = bar;
            setOpaque(false);
            setBorder(new EmptyBorder(4, 8, 4, 8));
            updateUI();
        }

        @Override
        public void updateUI() {
            if (bar == null) {
                super.updateUI();
            } else {
                setUI(new MenuPainting.MenuUI(bar.colours));
            }
        }

        @Override
        public Color getForeground() {
            if (bar == null) {
                return super.getForeground();
            }
            return isTopLevelMenu() ? Palette.foreground(bar.foreground) : bar.popupForeground();
        }

        @Override
        public void setPopupMenuVisible(boolean visible) {
            if (visible) {
                JPopupMenu popup = getPopupMenu();
                popup.setBackground(bar.popupBackground());
                popup.setBorder(BorderFactory.createLineBorder(bar.colours.lineColour()));
            }
            super.setPopupMenuVisible(visible);
        }
    }

    public static class MenuItem extends JMenuItem {
        private final BalfMenuBar bar;

        public MenuItem(String text, BalfMenuBar bar) {
            super(text);
            this.bar = bar;
            setOpaque(false);
            setBorder(new EmptyBorder(4, 6, 4, 12));
            updateUI();
        }

        @Override
        public void updateUI() {
            if (bar == null) {
                super.updateUI();
            } else {
                setUI(new MenuPainting.ItemUI(bar.colours));
            }
        }

        @Override
        public Color getForeground() {
            return bar == null ? super.getForeground() : bar.popupForeground();
        }
    }

    public static class CheckBoxMenuItem extends JCheckBoxMenuItem {
        private final BalfMenuBar bar;

        public CheckBoxMenuItem(String text, BalfMenuBar bar) {
            super(text);
            this.bar = bar;
            setOpaque(false);
            setBorder(new EmptyBorder(4, 6, 4, 12));
            updateUI();
        }

        @Override
        public void updateUI() {
            if (bar == null) {
                super.updateUI();
            } else {
                setUI(new MenuPainting.CheckBoxUI(bar.colours));
            }
        }

        @Override
        public Color getForeground() {
            return bar == null ? super.getForeground() : bar.popupForeground();
        }
    }

    public static class Separator extends MenuPainting.LineSeparator {
        public Separator(BalfMenuBar bar) {
            super(bar.colours);
        }
    }
}
