package beldetia.marvin.modelling.linalg;

public class Matrix {
}
