/*
 * Looks up key=value entries in a trimmed text block made of groups, where a group starts at the
 * label "G" plus its number and ends at the next period. getValue tries the requested group, then
 * group 0, then the first occurrence of the key anywhere in the text. Each search passes the key
 * position and the group end to getValue1, which cuts out the value.
 */
package beldetia.marvin.io.formats.vmn;

public class VMNData {

  private String text = null;

  public VMNData(String value) {
    text = value.trim();
  }

  /**
   * Returns null only when all three searches fail.
   */
  public String getValue(int j, String key) {
    String value = getValue0(j, key);
    if(value == null) {
      value = getValue0(0, key);
      if(value == null) {
        value = getValue0(key);
      }
    }
    return value;
  }

  private String getValue0(int j, String key) {
    String label;
    int li;
    int ki;
    int vi;
    int start = 0;

    while(true) {
      label = "G" + j;

      li = text.indexOf(label, start);
      if(li == -1) { //Group not found.
        return null;
      }

      ki = text.indexOf(key, li);
      if(ki == -1) {
        return null;
      }

      vi = text.indexOf(".", li);  // after ki could be also a point (eg. div .84)

      // A key found past the period belongs to a later section, so the search resumes at that
      // period; in "G0 x.G0 a=1." key a (index 8) lies after the first period (index 4) and is
      // then found in the second G0 section, giving "1".
      if(ki < vi || vi == -1) {
        return getValue1(key, ki, vi);
      }

      start = vi;
    }
  }

  private String getValue0(String key) {
    int ki = text.indexOf(key);
    if(ki == -1) {
      return null;
    }

    int vi = text.indexOf(".", ki);

    return getValue1(key, ki, vi);
  }

  private String getValue1(String key, int ki, int vi) {
    int eq = text.indexOf("=", ki);
    if(eq == -1) {
      return null;
    }

    eq++;
    if(eq == text.length()) {    // key= type keys
      return null;
    }

    int semic = text.indexOf(";", eq);  // key=x; type
    // The value ends at the first semicolon inside the group, otherwise at the group's period, or
    // at the end of the text when there is no period.
    if(semic == -1 || semic > vi) { // key=x.yy
      semic = (vi == -1) ? text.length() : vi;
    }

    return text.substring(eq, semic);
  }
}
