/*
 * Immutable description of a free-form ticket: page width and height, title, subtitle and footer
 * texts, a compact flag, top and bottom margins, line spacing, and positioned TicketLine entries.
 * Null texts are stored as empty strings, so getters never return null for them. The line list is
 * copied at construction.
 */
package api.ticket.layout;

import java.util.ArrayList;
import java.util.List;

public final class TicketLayout {
  private final float width;
  private final float height;
  private final String title;
  private final String subtitle;
  private final String footer;
  private final List<TicketLine> lines;
  private final boolean compact;
  private final float topMargin;
  private final float bottomMargin;
  private final float lineSpacing;

  public TicketLayout(float width, float height, String title, String subtitle, String footer,
                      List<TicketLine> lines, boolean compact, float topMargin, float bottomMargin,
                      float lineSpacing) {
    this.width = width;
    this.height = height;
    this.title = title != null ? title : "";
    this.subtitle = subtitle != null ? subtitle : "";
    this.footer = footer != null ? footer : "";
    // Copies the caller's list, so later changes to that list do not reach this layout; a null
    // list throws NullPointerException here.
    this.lines = new ArrayList<>(lines);
    this.compact = compact;
    this.topMargin = topMargin;
    this.bottomMargin = bottomMargin;
    this.lineSpacing = lineSpacing;
  }

  public float getWidth() {
    return this.width;
  }

  public float getHeight() {
    return this.height;
  }

  public String getTitle() {
    return this.title;
  }

  public String getSubtitle() {
    return this.subtitle;
  }

  public String getFooter() {
    return this.footer;
  }

  public List<TicketLine> getLines() {
    return this.lines;
  }

  public boolean isCompact() {
    return this.compact;
  }

  public float getTopMargin() {
    return this.topMargin;
  }

  public float getBottomMargin() {
    return this.bottomMargin;
  }

  public float getLineSpacing() {
    return this.lineSpacing;
  }

  /**
   * One text item with a position number, x and y coordinates, a width, a height and a bold flag;
   * null text is stored as empty. The coordinates are stored but have no getter here.
   */
  public static final class TicketLine {
    private final int position;
    private final float x;
    private final float y;
    private final float width;
    private final float height;
    private final boolean bold;
    private final String text;

    public TicketLine(int position, float x, float y, float width, float height, boolean bold,
                      String text) {
      this.position = position;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.bold = bold;
      this.text = text != null ? text : "";
    }

    public int getPosition() {
      return this.position;
    }

    public float getWidth() {
      return this.width;
    }

    public float getHeight() {
      return this.height;
    }

    public boolean isBold() {
      return this.bold;
    }

    public String getText() {
      return this.text;
    }
  }
}
