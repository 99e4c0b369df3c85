// Stand-in for the gomobile runtime (go.Seq), which is not served: only the members the generated
// renreNo classes call. It counts the references that Java holds to each Go object.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
  private static final Map<Integer, Integer> references = new HashMap<>();

  private Seq() {
  }

  public interface Proxy {
    int incRefnum();
  }

  public static synchronized void incGoRef(int refnum, Proxy proxy) {
    references.merge(refnum, 1, Integer::sum);
  }

  public static synchronized void trackGoRef(int refnum, Proxy proxy) {
    references.putIfAbsent(refnum, 1);
  }
}
