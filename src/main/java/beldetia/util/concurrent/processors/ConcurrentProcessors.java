package beldetia.util.concurrent.processors;

public class ConcurrentProcessors {
}
