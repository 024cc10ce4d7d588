package ws.cysano.im.ui.view;

public interface WheelAdapter {
}
