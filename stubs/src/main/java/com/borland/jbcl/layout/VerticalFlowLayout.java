/*
 * Stands in for the vertical flow layout of the JBuilder component library (jbcl), which is not
 * available from a public repository: components are laid out top to bottom in one column,
 * optionally stretched to the width (hfill) and, with vfill, the last one to the remaining height.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * Lays the components of a container out in one column.
 */
public class VerticalFlowLayout implements LayoutManager, Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TOP = 0;
    public static final int MIDDLE = 1;
    public static final int BOTTOM = 2;

    private int alignment;
    private int hgap;
    private int vgap;
    private boolean horizontalFill;
    private boolean verticalFill;

    public VerticalFlowLayout() {
        this(TOP, 5, 5, true, false);
    }

    public VerticalFlowLayout(int alignment) {
        this(alignment, 5, 5, true, false);
    }

    public VerticalFlowLayout(int alignment, int hgap, int vgap, boolean horizontalFill, boolean verticalFill) {
        this.alignment = alignment;
        this.hgap = hgap;
        this.vgap = vgap;
        this.horizontalFill = horizontalFill;
        this.verticalFill = verticalFill;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public int getHgap() {
        return hgap;
    }

    public void setHgap(int hgap) {
        this.hgap = hgap;
    }

    public int getVgap() {
        return vgap;
    }

    public void setVgap(int vgap) {
        this.vgap = vgap;
    }

    public boolean getHorizontalFill() {
        return horizontalFill;
    }

    public void setHorizontalFill(boolean horizontalFill) {
        this.horizontalFill = horizontalFill;
    }

    public boolean getVerticalFill() {
        return verticalFill;
    }

    public void setVerticalFill(boolean verticalFill) {
        this.verticalFill = verticalFill;
    }

    public void addLayoutComponent(String name, Component comp) {
        // components are taken from the container at layout time
    }

    public void removeLayoutComponent(Component comp) {
        // components are taken from the container at layout time
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int width = 0;
            int height = 0;
            int visible = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                width = Math.max(width, d.width);
                height += d.height;
                visible++;
            }
            if (visible > 1) {
                height += (visible - 1) * vgap;
            }
            Insets insets = target.getInsets();
            return new Dimension(width + insets.left + insets.right + 2 * hgap,
                    height + insets.top + insets.bottom + 2 * vgap);
        }
    }

    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int maxWidth = target.getWidth() - insets.left - insets.right - 2 * hgap;
            int maxHeight = target.getHeight() - insets.top - insets.bottom - 2 * vgap;
            Component[] components = target.getComponents();
            int totalHeight = 0;
            int lastVisible = -1;
            for (int i = 0; i < components.length; i++) {
                if (components[i].isVisible()) {
                    totalHeight += components[i].getPreferredSize().height + (lastVisible >= 0 ? vgap : 0);
                    lastVisible = i;
                }
            }
            int y = insets.top + vgap;
            if (!verticalFill) {
                if (alignment == MIDDLE) {
                    y += Math.max(0, (maxHeight - totalHeight) / 2);
                } else if (alignment == BOTTOM) {
                    y += Math.max(0, maxHeight - totalHeight);
                }
            }
            for (int i = 0; i < components.length; i++) {
                Component c = components[i];
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                int w = horizontalFill ? maxWidth : Math.min(d.width, maxWidth);
                int h = d.height;
                if (verticalFill && i == lastVisible) {
                    h = Math.max(h, insets.top + vgap + maxHeight - y);
                }
                c.setBounds(insets.left + hgap, y, w, h);
                y += h + vgap;
            }
        }
    }
}
