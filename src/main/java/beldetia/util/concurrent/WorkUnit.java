package beldetia.util.concurrent;

public interface WorkUnit {
}
