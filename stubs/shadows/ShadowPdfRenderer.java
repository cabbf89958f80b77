// Stand-in for the platform's PDF renderer, which does not run under Robolectric: a shadow of
// PdfRenderer (named in robolectric.properties) that takes the page count and each page's size
// from the PDF file and leaves the pages blank. It is not a renderer.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
  private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

  @RealObject private PdfRenderer real;
  /** Width and height in points of each page, in file order. */
  private final List<int[]> sizes = new ArrayList<>();

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
    if (!pdf.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
    Matcher inherited = BOX.matcher(pdf);
    int[] fallback = inherited.find() ? size(inherited) : new int[] {612, 792};
    for (Matcher page = PAGE.matcher(pdf); page.find(); ) {
      int end = pdf.indexOf("endobj", page.start());
      Matcher box = BOX.matcher(pdf.substring(pdf.lastIndexOf(" obj", page.start()), end < 0 ? pdf.length() : end));
      sizes.add(box.find() ? size(box) : fallback);
    }
  }

  private static int[] size(Matcher box) {
    return new int[] {
      (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
      (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))
    };
  }

  @Implementation
  protected int getPageCount() {
    return sizes.size();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // Unlike the platform renderer, this lets any number of pages be open at once, where the
    // platform throws IllegalStateException while another page is open. A bad index fails only at
    // the lookup of its size, not with the platform's IllegalArgumentException.
    PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    ShadowPage shadow = org.robolectric.shadow.api.Shadow.extract(page);
    shadow.size = sizes.get(index);
    return page;
  }

  /**
   * Closing does nothing here, whereas the platform renderer releases its document and throws
   * IllegalStateException on later use.
   */
  @Implementation
  protected void close() {}

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    int[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {}

    @Implementation
    protected int getWidth() {
      return size[0];
    }

    @Implementation
    protected int getHeight() {
      return size[1];
    }

    /** The page stays blank. */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {}

    @Implementation
    protected void close() {}
  }
}
