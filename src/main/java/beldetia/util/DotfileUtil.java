package beldetia.util;

public class DotfileUtil {
}
