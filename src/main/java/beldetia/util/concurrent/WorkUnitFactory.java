package beldetia.util.concurrent;

public interface WorkUnitFactory {
}
