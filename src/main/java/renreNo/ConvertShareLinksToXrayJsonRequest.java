/*
 * Wraps a Go-side request object holding one text field, addressed by a gomobile Seq refnum; the
 * Java object keeps only that number, and each read or write of the text is a native call.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

public final class ConvertShareLinksToXrayJsonRequest implements Seq.Proxy {
  static {
    RenreNo.touch();
  }
  
  private final int refnum;
  
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  /**
   * Adopts a refnum already created on the Go side; registering it with Seq ties the Go object's
   * lifetime to this proxy.
   */
  ConvertShareLinksToXrayJsonRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
  
  public ConvertShareLinksToXrayJsonRequest() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __New();
  
  
  public final native String getText();
  public final native void setText(String v);
  
  /**
   * Compares the current texts fetched from Go, not the refnums, so separate Go objects with equal
   * text are equal.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof ConvertShareLinksToXrayJsonRequest)) {
    return false;
    }
    ConvertShareLinksToXrayJsonRequest that = (ConvertShareLinksToXrayJsonRequest)o;
    String thisText = this.getText();
    String thatText = that.getText();
    if (thisText == null) {
    if (thatText != null) {
      return false;
    }
    } else if (!thisText.equals(thatText)) {
    return false;
    }
    return true;
  }
  
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {getText()});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("ConvertShareLinksToXrayJsonRequest").append("{");
    b.append("Text:").append(getText()).append(",");
    return b.append("}").toString();
  }
}
