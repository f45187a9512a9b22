package beldetia.util.concurrent;

public interface InputProducer {
}
