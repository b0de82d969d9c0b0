/*
 * Base for game screens, with empty update, paint and enter/leave hooks, plus static helpers: text
 * wrapping that breaks at spaces and between CJK characters, a string table read from a resource
 * with key-name placeholders, and a 360-entry integer sine table. screenInfo must be assigned
 * before any screen is constructed, because the size fields are initialised from it. loadStrings
 * and initSinTable must run before their lookups.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScreenBase {

	public static Platform screenInfo;

	public static String[] strings;

	public int width = screenInfo.getWidth(), height = screenInfo.getHeight();

	public int centerX = width >> 1, centerY = height >> 1;
        
	public void update() throws IOException {
        }
	public void paint(Graphics g) {
        }
        
	public void onEnter() {
        }
	public void onLeave() {
        }

	//
	// Text 
	//

	public static String[] wrapText(String text, int width, Font font) {
		// Null or empty text gives one empty line. Otherwise each outer pass builds one line: the
		// inner loop extends it break by break until it would exceed width, then falls back to the
		// previous break. A first word that alone is too wide is cut to the longest prefix that
		// fits, and a newline ends the line and is skipped.
		if (text == null || text.equals("")) {
			String[] s = new String[1];
			s[0] = "";
			return s;
		}

		Vector lines = new Vector();
		String line = null;

		int start = 0;
		int end = 0;
		int len = text.length();

		do {
			end = start;
			int lineBreak = text.indexOf('\n', end);
			do {
				int lastBreak = end;
				String lastLine = line;
				end = findBreak(text, end);
				if (lineBreak > -1 && lineBreak < end) {
					end = lineBreak;
				}

				line = text.substring(start, end).trim();
				if (font.stringWidth(line) > width) {
					if (lastBreak == start) {
						// the single word is > width
						for (int i = line.length() - 1; i > 0; --i) {
							String s = line.substring(0, i);
							if (font.stringWidth(s) <= width) {
								line = s;
								end = lastBreak + i;
								break;
							}
						}
						break;
					} else {
						// fall back to the line before the last word
						line = lastLine;
						end = lastBreak;
						break;
					}
				}

				if (end == lineBreak) {
					++end;
					break;
				}
			} while (end < len);
			lines.addElement(line);
			start = end;
		} while (end < len);

		String[] s = new String[lines.size()];
		lines.copyInto(s);

		return s;
	}

  /**
   * Returns the index after the next break opportunity. That is right after a CJK character at
   * start; otherwise just past the next space or at the string end, or earlier at the first CJK
   * character after start. For "ab cd" from 0 it returns 3; for "ab" followed by a CJK character
   * it returns 2.
   */
  private static final int findBreak(String s, int start) {
    if (isCjkChar(s.charAt(start))) {
      return start + 1;
    }

    int end;
    for (; (end = s.indexOf(' ', start)) == 0; ++start);

    if (end == -1) {
      end = s.length();
    } else {
      ++end;
    }

    for (int i = start + 1; i < end; ++i) {
      if (isCjkChar(s.charAt(i))) {
        return i;
      }
    }

    return end;
  }

  /**
   * Covers the range from the CJK radicals block up to, not including, Hangul syllables, plus the
   * compatibility ideographs and the fullwidth forms.
   */
  private static final boolean isCjkChar(int c) {
    if ((c >= 0x2E80 && c < 0xAC00)
        || (c >= 0xF900 && c < 0xFB00)
        || (c >= 0xFF00 && c < 0xFFE0))
    {
      return true;
    }
    return false;
  }

  //
  // String table
  //

  public static int loadStrings(String file) throws IOException {
    // Resource layout: an int count followed by that many readUTF strings; returns the count.
    DataInputStream dis = new DataInputStream(ScreenBase.class.getResourceAsStream(file));
    strings = new String[dis.readInt()];
    for (int i = 0, len = strings.length; i < len; ++i) {
      strings[i] = dis.readUTF();
    }
    dis.close();

    return strings.length;
  }

  public static String getString(int index) {
    return getStringFormatted(index, false);
  }

  public static String getStringFormatted(int index, boolean format) {
    // An index past the end yields "?: " plus the index instead of throwing; for example, index
    // 5000 with 1200 entries gives "?: 5000".
    if (index < strings.length) {
      String str = strings[index];

      // Entries 10 and 1038 get fixed text substitutions before any formatting.
      if (index == 10) {
        str = replaceAll(str, "火焰之纹章3纹章传说", "火焰系列作品", false);
      } else if (index == 1038) {
        str = replaceAll(str, "终章", "三章", false);
        str = replaceAll(str, "wap.gameportal.example", "portal.example", false);
      }

      // With format set, the %K placeholders become key names from the game canvas. %KM becomes
      // entry 37 filled with four direction key names, then entries 38 and 39, joined by slashes.
      if (format) {
			str = replaceAll(str, "%K5", formatString(40, GameMIDlet.gameCanvas.getKeyName(16)), true);
			str = replaceAll(str, "%K0", GameMIDlet.gameCanvas.getKeyName(32), true);
			str = replaceAll(str, "%K7", GameMIDlet.gameCanvas.getKeyName(256), true);
			str = replaceAll(str, "%K9", GameMIDlet.gameCanvas.getKeyName(512), true);

			if (str.indexOf("%KM") != -1) {
				StringBuffer sb = new StringBuffer();
				sb.append(formatStrings(37,
						new String[] { GameMIDlet.gameCanvas.getKeyName(1),
								GameMIDlet.gameCanvas.getKeyName(2),
								GameMIDlet.gameCanvas.getKeyName(4),
								GameMIDlet.gameCanvas.getKeyName(8) }));
				if (sb.length() > 0) {
					sb.append('/');
				}
				sb.append(getStringFormatted(38, false));
				if (sb.length() > 0) {
					sb.append('/');
				}
				sb.append(getStringFormatted(39, false));

				str = replaceAll(str, "%KM", sb.toString(), true);
			}
		}
      return str;
    }
    return "?: " + index;
  }

  public static String formatStrings(int index, String[] args) {
    String str = new String(getStringFormatted(index, false));

    // Each argument replaces the first remaining %U in turn, so "%U/%U" with A and B gives A/B.
    for (int i = 0; i < args.length; ++i) {
      str = replaceAll(str, "%U", args[i], false);
    }

    return str;
  }

  public static String formatString(int index, String arg) {
    return replaceAll(getStringFormatted(index, false), "%U", arg, false);
  }

  /**
   * Replaces the first occurrence, or with multi every occurrence, rescanning from the start after
   * each replacement.
   */
  private static String replaceAll(String str, String find, String repl, boolean multi) {
    int mi = -1;
    while (true) {
      mi = str.indexOf(find);
      if (mi != -1) {
        str = str.substring(0, mi) + repl + str.substring(mi + find.length());
        if (multi) {
          continue;
        } else {
          break;
        }
      } else {
        break;
      }
    }
    return str;
  }

  //
  // Sins
  //

  private static short[] sinTable = null;
  private static int period = 360; // table entries per full turn
  private static int half = 0;
  private static int quarter = 0;

  public static void initSinTable() {
    half = period >> 1;
    quarter = half >> 1;

    sinTable = new short[period];

    // fullsDiv2Pi = 3600000/2/31415 = 57 in integer arithmetic. The loop is an integer recurrence
    // in which n2/57 tracks sine scaled by 1024 while n1 is reduced by each value. Entry 0 is 0,
    // then n2 becomes 58368/57 = 1024, so entry 1 is 1024/57 = 17.
    int fullsDiv2Pi = period * 10000 / 2 / 31415;
    int n1 = fullsDiv2Pi * 1024;
    int n2 = 0;
    for (int i = 0; i < period; ++i) {
      int n3 = n2 / fullsDiv2Pi;
      sinTable[i] = (short) n3;
      n1 -= n3;
      n2 += n1 / fullsDiv2Pi;
    }

    // After the recurrence, entries 180 and 270 are set to exactly 0 and -1024.
    sinTable[half] = 0;
    sinTable[half + quarter] = -1024;
  }

  /**
   * Takes the angle in table steps (degrees for period 360); 1024 in the result means 1.0. The
   * modulo wraps angles of 360 and above, and initSinTable must have run first.
   */
  public static short sin(int num) {
    return sinTable[num % period];
  }

  /**
   * Shifting by a quarter turn reads cosine from the sine table: cos(0) returns entry 90.
   */
  public static short cos(int num) {
    return sinTable[(num + quarter) % period];
  }
}
