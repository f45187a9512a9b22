package beldetia.marvin.paint.internal;

public interface GraphicsPainter {
}
