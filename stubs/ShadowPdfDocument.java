// Stand-in for Android's PDF renderer (android.graphics.pdf.PdfDocument), which Robolectric lacks: a Robolectric
// shadow used only by the tests, with @GraphicsMode(NATIVE) and @Config(shadows = ShadowPdfDocument.class).
package misavia.com.aeps_lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric 4.18.1 has no PdfDocument natives (legacy or NATIVE graphics). This test double (NATIVE graphics
 * mode only) gives each page a real raster canvas over a Bitmap and writes a minimal one-image-per-page PDF.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  public static final List<Bitmap> pages = new ArrayList<>();

  @Implementation protected long nativeCreateDocument() { pages.clear(); return 1; }

  @Implementation protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
    Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    page.eraseColor(0xFFFFFFFF);
    pages.add(page);
    return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
        ClassParameter.from(long.class, page.getNativeInstance()));
  }

  @Implementation protected void nativeFinishPage(long doc) {}

  @Implementation protected void nativeClose(long doc) {}

  @Implementation protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
    List<Integer> offsets = new ArrayList<>();
    int n = pages.size();
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
    obj(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
    obj(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
    for (int i = 0; i < n; i++) {
      Bitmap p = pages.get(i);
      int w = p.getWidth(), h = p.getHeight(), page = 3 + 3 * i;
      obj(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im"
          + i + " " + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >>");
      String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im" + i + " Do Q";
      obj(pdf, offsets, "<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream");
      byte[] rgb = new byte[w * h * 3];
      int[] px = new int[w * h];
      p.getPixels(px, 0, w, 0, 0, w, h);
      for (int k = 0; k < px.length; k++) {
        rgb[3 * k] = (byte) (px[k] >> 16); rgb[3 * k + 1] = (byte) (px[k] >> 8); rgb[3 * k + 2] = (byte) px[k];
      }
      offsets.add(pdf.size());
      pdf.write(((page + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
          + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Length " + rgb.length + " >>\nstream\n")
          .getBytes(StandardCharsets.US_ASCII));
      pdf.write(rgb);
      pdf.write("\nendstream\nendobj\n".getBytes(StandardCharsets.US_ASCII));
    }
    int xref = pdf.size();
    StringBuilder x = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
    for (int o : offsets) x.append(String.format("%010d 00000 n \n", o));
    x.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
    pdf.write(x.toString().getBytes(StandardCharsets.US_ASCII));
    out.write(pdf.toByteArray());
  }

  private static void obj(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
    offsets.add(pdf.size());
    pdf.write(((offsets.size()) + " 0 obj\n" + body + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
  }
}
