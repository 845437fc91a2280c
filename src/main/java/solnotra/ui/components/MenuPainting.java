/*
 * Holds UI delegates for plain, check-box and sub-menu items and a separator, each bound to a
 * Colours owner. Each paint call reads the hover colours afresh and hands them to the inherited
 * paintMenuItem, so a theme or dark-mode change shows on the next repaint without new delegates.
 */
package solnotra.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;
import javax.swing.plaf.basic.BasicMenuItemUI;
import javax.swing.plaf.basic.BasicMenuUI;

/**
 * Painting shared by the menu bar's and the context menu's items: the look and feel lays an item
 * out, and the owner's colours, asked for at paint time, fill the hovered item.
 */
final class MenuPainting {

    private MenuPainting() {
    }

    /**
     * The colours of one menu bar or context menu.
     */
    interface Colours {
        /**
         * The fill paintMenuItem uses behind an armed or selected item.
         */
        Color hoverBackground();

        Color hoverForeground();

        Color lineColour();
    }

    static final class ItemUI extends BasicMenuItemUI {
        private final Colours colours;

        ItemUI(Colours colours) {
            this.colours = colours;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            // Set on each paint rather than in the constructor, because the owner's colour can
            // change; the accelerator text takes the same colour so it stays readable on the hover
            // fill.
            selectionForeground = colours.hoverForeground();
            acceleratorSelectionForeground = selectionForeground;
            paintMenuItem(g, c, checkIcon, arrowIcon, colours.hoverBackground(), selectionForeground, defaultTextIconGap);
        }
    }

    static final class CheckBoxUI extends BasicCheckBoxMenuItemUI {
        private final Colours colours;

        CheckBoxUI(Colours colours) {
            this.colours = colours;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            selectionForeground = colours.hoverForeground();
            acceleratorSelectionForeground = selectionForeground;
            paintMenuItem(g, c, checkIcon, arrowIcon, colours.hoverBackground(), selectionForeground, defaultTextIconGap);
        }
    }

    static final class MenuUI extends BasicMenuUI {
        private final Colours colours;

        MenuUI(Colours colours) {
            this.colours = colours;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            selectionForeground = colours.hoverForeground();
            acceleratorSelectionForeground = selectionForeground;
            paintMenuItem(g, c, checkIcon, arrowIcon, colours.hoverBackground(), selectionForeground, defaultTextIconGap);
        }
    }

    /**
     * A one-pixel line across a popup.
     */
    static class LineSeparator extends JPopupMenu.Separator {
        private final Colours colours;

        LineSeparator(Colours colours) {
            this.colours = colours;
        }

        @Override
        public Dimension getPreferredSize() {
            // Zero width lets the popup's items set its width; with a height of 9 the line lands
            // on row 4, leaving 4 pixels above and below it.
            return new Dimension(0, 9);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(colours.lineColour());
            // The line stops 6 pixels short of each edge.
            g.fillRect(6, getHeight() / 2, getWidth() - 12, 1);
        }
    }
}
