package beldetia.util.concurrent;

public class ConcurrentProcessor {
}
