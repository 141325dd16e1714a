// Stand-in for Minecraft's AbstractSliderButton: a widget holding a value from 0 to 1, set by clicking along it.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Clamps to 0..1; a changed value is applied and the message updated. */
    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (value != old) {
            applyValue();
            updateMessage();
        }
    }

    /** The value is where the click falls along the track, 4 pixels in from each end; ignored when inactive or hidden. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        if (active && visible) {
            setValue((mouseX - (getX() + 4)) / (width - 8));
        }
    }
}
