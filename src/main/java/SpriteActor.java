/*
 * Holds one animated sprite or one drawn effect, chosen by type: frame sprites, particle bursts
 * (2, 4), rings (1, 3, 7), a beam (6), a bouncing slide (5) and screen-edge bars (8, 9). Frame
 * data comes from a binary .sp descriptor that loadFrames reads, cutting a sheet or per-frame
 * images into Sprite frames and reading sequences, an anchor and offsets. Each update call adds 50
 * to the elapsed timer and advances position, frame or effect state, and paint or paintEffect
 * draws that state. Once alive is false, update does nothing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteActor {
	/**
	 * Drawable images. Entries of sequence index into this array.
	 */
	public Sprite[] frames;
	/**
	 * Current animation. frameIndex is a position in this array, not in frames.
	 */
	private byte[] sequence;
	public int frameIndex = 0;
	public int x = 0;
	public int y = 0;
	public boolean visible = true;
	public byte type = 0;
	/**
	 * Animations read from the descriptor. It is null when the descriptor lists none, and then
	 * selectSequence does nothing.
	 */
	private byte[][] sequences;
	public int width;
	public int height;
	/**
	 * Child actors drawn at this actor's point. overlay is painted before the main frame and
	 * backLayer after it, so by draw order backLayer lands on top.
	 */
	public SpriteActor overlay;
	public SpriteActor backLayer;
	public Sprite label;
	public boolean active = false; 
	public int labelY;
	public Sprite glow;
    public int velocity;
	public boolean alive = true;
	public boolean mirrored;
	public boolean flipped;
	/**
	 * Ticks of random shake left. update counts it down to -1, and drawing shakes only while it is
	 * above zero.
	 */
	public int shakeCount = -1;
	public int tag;
	/**
	 * When set, paintEffect draws this string instead of any frame.
	 */
	public String text;
	public int textWidth;
	// vertical offset added to what is drawn: body wobble, push-back, trail shake
	public int jitter;
	
	public static SpriteActor create(SpriteActor template, int step, int stepDelta, int acceleration, int repeats, int duration, byte type) {
		SpriteActor obj = null;
		// A template shares its frame and sequence arrays with the copy. Type and timing fields
		// are then overwritten below.
		if(template != null) {
			obj = new SpriteActor(template);
		} else {
			obj = new SpriteActor(0, 0);
			// Particle effects use 20 particles, all starting at the actor's position. Positions
			// and velocities are fixed point with 10 fractional bits.
			if(type == 2 || type == 4) {
				int i;
				if(type == 4) {
					obj.fillColor = 14417960;
				}
				obj.particlePos = new int[MAX_PARTICLES][2];
				obj.particleVel = new short[MAX_PARTICLES][2];
				obj.particleSize = new byte[MAX_PARTICLES];
				obj.particleAlive = new boolean[MAX_PARTICLES];
				for(i = 0; i < MAX_PARTICLES; i++) {
					obj.particleAlive[i] = true;
					if(type == 4) {
						// Type 4 speeds are whole pixels per tick, a remainder of nextRandom()
						// shifted left by 10. This lets update's 256-per-tick decay reach exactly
						// zero.
						obj.particleVel[i][0] = (short)(Platform.nextRandom() % 4 << 10);
						obj.particleVel[i][1]= (short)(Platform.nextRandom() % 4 << 10);
					} else {
						// Type 2 spreads x speed over -4096..4095, about 4 px either way, and y
						// over -2048..2047. update then adds gravity to y.
						obj.particleVel[i][0] = (short)(Math.abs(Platform.nextRandom()) % 8192 - 4096);
						obj.particleVel[i][1] = (short)(Math.abs(Platform.nextRandom()) % 4096 - 2048);
					}
					obj.particleSize[i] = (byte)(Math.abs(Platform.nextRandom()) % 2 + 1);
				}
			}
		}
		obj.type = type;
		obj.repeats = repeats;
		obj.duration = duration;
		obj.step = step;
		obj.stepDelta = stepDelta;
		obj.acceleration = acceleration;
		// finite lets update clear alive once repeats run out.
		obj.finite = true;
		return obj;
	}
	
	public SpriteActor(String spritePath) {
		super();
		loadFrames(spritePath, null, 1);
	}

	/**
	 * Every frame plays in order. An empty array fails at frames[0].
	 */
	public SpriteActor(Sprite[] sprites) {
		super();
		this.frames = sprites;
		this.sequence = new byte[this.frames.length];
		int i = 0;
		while(i < this.frames.length) {
			this.sequence[i] = (byte)i;
			i++;
		}
		this.width = this.frames[0].width;
		this.height = this.frames[0].height;
	}

	public SpriteActor(String spritePath, byte paletteId) {
		super();
		loadFrames(spritePath, null, paletteId);
	}

	public SpriteActor(String spritePath, String altSpritePath, byte paletteId) {
		super();
		loadFrames(spritePath, altSpritePath, paletteId);
	}

	/**
	 * Array fields are shared by reference with source. type, repeats, step and the effect fields
	 * keep their defaults.
	 */
	public SpriteActor(SpriteActor source) {
		super();
		this.frames = source.frames;
		this.sequence = source.sequence;
		this.frameIndex = source.frameIndex;
		this.x = source.x;
		this.y = source.y;
		this.velocity = source.velocity;
		this.visible = source.visible;
		this.width = source.width;
		this.height = source.height;
		this.duration = source.duration;
		this.sequences = source.sequences;
	}

	public SpriteActor(int width, int height) {
		super();
		this.width = width;
		this.height = height;
	}

	/**
	 * index is a position in sequence. Values at or past its length are ignored, and the previous
	 * frame stays.
	 */
	public final void setFrame(int index){		
	  if(index < this.sequence.length){this.frameIndex = (byte)index;}
	}

	public final void nextFrame(){
		++this.frameIndex;
		if(this.frameIndex >= this.sequence.length) {
			this.frameIndex = 0;
		}
	}

	/**
	 * Restarts from the first entry and resets the timer, so the first frame gets a full duration.
	 */
	public final void setSequence(byte[] seq) {
		this.sequence = seq;
		this.frameIndex  = 0;
		this.elapsed = 0;
	}

	/**
	 * Does nothing when no sequences were loaded or index is out of range. The flag is never read.
	 */
	public final void selectSequence(int index, boolean unusedFlag) {
		if(this.sequences == null) {
			return;
		}
		if(index < this.sequences.length) {
			this.setSequence(this.sequences[index]);
		}
	}

	/**
	 * Coordinates are cut to 16 bits, so a value past 32767 wraps negative.
	 */
	public final void setOffset(int x, int y) {
		this.x = (short)x;
		this.y = (short)y;
	}

	private final void loadFrames(String spritePath, String altPath, int paletteId) {
		try {
		int i = 0;
		int sheetIndex = 0;
		int j = 0;
		// The descriptor is named after altPath when given, else spritePath. Images always come
		// from spritePath.
		String path = altPath == null ? spritePath : altPath;
		// Both boss variants share one descriptor and differ only in their images.
		if (path.equals("boss1") || path.equals("boss2")) {
			path = "boss";
		}
		InputStream stream = Platform.getResourceStream(path + ".sp");
		// The header is one byte each for frame count, frame width and frame height.
		byte spriteCount = (byte)stream.read();
		this.width = (byte)stream.read();
		this.height = (byte)stream.read();
		this.frames = new Sprite[spriteCount];

		Sprite[] subSprites = new Sprite[spriteCount];
		try {
			// First tries one sheet, cut into width×height cells row by row. For example, a 64×32
			// sheet of 16×16 cells yields up to 8 cells, stopping at spriteCount.
			Sprite spritesheet = new Sprite(spritePath, paletteId);
			int colCount = spritesheet.width / this.width;
			int rowCount = spritesheet.height / this.height;
			sheetIndex = 0;
			for (i = 0; i < rowCount; i++) {
				for (j = 0; j < colCount && sheetIndex < spriteCount; j++) {
					subSprites[sheetIndex] = new Sprite(spritesheet, j, i, this.width, this.height);
					sheetIndex++;
				}
			}
		} catch (Exception e) {
			// No single sheet: load each frame from its own numbered image
			try {
				StringBuffer buf = new StringBuffer("LoadSprites1_00~_spriteNum=");
				buf.append(spriteCount);
				buf.toString();
				i = 0;
				// Names are spritePath, an underscore and a two-digit index, so frame 3 of hero is
				// hero_03 and frame 12 is hero_12. Palette 1 uses the plain constructor.
				for (i = 0; i < spriteCount; i++) {
					StringBuffer path2 = new StringBuffer(spritePath);
					path2.append('_');
					if (i < 10) {
						path2.append('0');
					}
					path2.append(i);
					if (paletteId == 1) {
						subSprites[i] = new Sprite(path2.toString());
					} else {
						subSprites[i] = new Sprite(path2.toString(), paletteId);
					}
				}
			} catch (Exception innerEx) {
				throw rethrow(innerEx);
			}
		}

		// Each output frame names a source image and a transform byte, so several frames can reuse
		// one image.
		for (i = 0; i < spriteCount; i++) {
			int spriteIndex = stream.read();
			int transform = stream.read();
			this.frames[i] = new Sprite(subSprites[spriteIndex], transform);
		}

		int anchor = 0;
        int seqCount = 0;
        int seqLen = 0;
		// An anchor byte of zero leaves frames unanchored. Any other value is applied to every
		// frame using the cell size.
		anchor = stream.read();
		if (anchor > 0) {
			for (i = 0; i < spriteCount; i++) {
				this.frames[i].setAnchor(anchor, this.width, this.height);
			}
		}

		// A sequence count comes next. If it is nonzero, one duration byte follows, times 50 to
		// match update's step, then each sequence as a length byte and that many frame indices.
		seqCount = stream.read();
		if (seqCount > 0) {
			this.sequences = new byte[seqCount][];
			this.duration = stream.read() * 50;
			for (i = 0; i < seqCount; i++) {
				seqLen = stream.read();
				this.sequences[i] = new byte[seqLen];
				for (j = 0; j < seqLen; j++) {
					this.sequences[i][j] = (byte)stream.read();
				}
			}
		}

		int dx = 0;
		int dy = 0;
		// Optional signed offsets, one pair per frame. A -1 in either coordinate ends the list
		// early; that is a 0xFF byte, or read() at end of stream.
		for (i = 0; i < spriteCount; i++) {
			dx = (byte)stream.read();
			dy = (byte)stream.read();
			if (dx == -1 || dy == -1) {
				break;
			}
			this.frames[i].translate((byte)dx, (byte)dy);
		}

		stream.close();
		// The default animation is the first loaded sequence, otherwise every frame in order.
		if (this.sequences != null) {
			this.sequence = this.sequences[0];
		} else {
			this.sequence = new byte[spriteCount];
			i = 0;
			for (i = 0; i < spriteCount; i++) {
				this.sequence[i] = (byte)i;
			}
		}
		} catch (Throwable thrown) {
			// Passes IOException or any other error out unchanged, with no throws clause needed.
			throw rethrow(thrown);
		}
	}

	/**
	 * The beam and the bars ignore xOffset and yOffset. Sprites, text, particles and rings apply
	 * them.
	 */
	public void paintEffect(Graphics g, int xOffset, int yOffset) {
		 if(this.type == 8 || this.type == 9) {
            SpriteActor.this.paintBar(g, xOffset, yOffset);
            return;
         }

         if(this.type == 2 || this.type == 4) {
            g.setColor(this.fillColor);
            // Particle positions are relative to x, y and are shifted right by 10 to give whole
            // pixels.
            for(int i = 0; i < MAX_PARTICLES; ++i) {
               if(this.particleAlive[i]) {
                  g.fillRect((this.particlePos[i][0] >> 10) + xOffset + this.x, (this.particlePos[i][1] >> 10) + yOffset + this.y, this.particleSize[i], this.particleSize[i]);
               }
            }

         } else if(this.type == 6) {
            // Beam thickness is 9 at elapsed 0, 12 at 50 and 24 after that. It falls back to 9 on
            // the tick where elapsed equals duration minus 50.
            int baseSize = 24;
            if(this.elapsed == 0) {
               baseSize = 9;
            }

            if(this.elapsed == 50) {
               baseSize = 12;
            }

            if(this.elapsed == this.duration - 50) {
               baseSize = 9;
            }

            // Three layers, each a third thinner than the last: with base 24 the widths are 24, 16
            // and 8, centred on x.
            int size = baseSize;
            int halfSize = baseSize >> 1;
            int i1;
            // A positive step draws a 60-pixel column rising above y. Otherwise it draws a disc
            // ending at x, joined to a bar from the screen's left edge.
            if(this.step > 0) {
               g.setColor(16194860);
               for(i1 = 0; i1 < 3; ++i1) {
                  if(i1 == 1) {
                     g.setColor(16598550);
                  } else if(i1 == 2) {
                     g.setColor(16758937);
                  }

                  g.fillRect(this.x - halfSize, this.y - 60, size, 60);
                  size -= baseSize / 3;
                  halfSize = size >> 1;
               }

            } else {
               g.setColor(16194860);
               for(i1 = 0; i1 < 3; ++i1) {
                  if(i1 == 1) {
                     g.setColor(16598550);
                  } else if(i1 == 2) {
                     g.setColor(16758937);
                  }

                  g.fillArc(this.x - size, this.y - halfSize, size, size, 0, 360);
                  g.fillRect(0, this.y - halfSize, this.x - halfSize, size);
                  size -= baseSize / 3;
                  halfSize = size >> 1;
               }

            }
         } else if(this.type != 3 && this.type != 1 && this.type != 7) {
            if(this.visible) {
               int drawX = this.x + xOffset;
               int drawY = this.y + yOffset + this.jitter;
               // Text takes priority over frames and is never shaken.
               if(this.text != null) {
                  Platform.drawText(g, this.text, drawX, drawY, this.textWidth, 33);
               } else {
                  if(this.shakeCount > 0) {
                     drawX += Platform.randomRange(-4, 5);
                     drawY += Platform.randomRange(-1, 2);
                  }

                  // The sequence entry picks the image, and the same number is handed to the child
                  // actors as their sequence position.
                  byte frame = this.sequence[this.frameIndex];
                  if(this.overlay != null) {
                     this.overlay.setFrame(frame);
                     this.overlay.paintEffect(g, drawX, drawY);
                  }

                  this.frames[frame].draw(g, drawX, drawY);
                  // The glow accompanies image 0 only, shifted 6 px right and down.
                  if(this.glow != null && frame == 0) {
                     this.glow.draw(g, drawX + 12 - 6, drawY + 12 - 6);
                  }

                  if(this.backLayer != null && frame < this.backLayer.sequence.length) {
                     this.backLayer.setFrame(frame);
                     this.backLayer.paintEffect(g, drawX, drawY);
                  }

                  if(this.label != null) {
					  // The label is right-aligned to the screen edge at labelY, whatever the
					  // actor's position.
					  this.label.draw(g, Platform.screenWidth - this.label.width, this.labelY);
                  }
               }
            }

         } else {
            int drawX = this.x + xOffset;
            int drawY = this.y + yOffset + this.jitter;
            int innerColor = 16777215;
            int outerColor = '\uffff';
            if(this.type == 1) {
               innerColor = 16776960;
            } else if(this.type == 7) {
               outerColor = 15608895;
               innerColor = 16689072;
            }

            // Rings are clipped to a width×height box centred on the draw point.
            g.setClip(drawX - (this.width >> 1), drawY - (this.height >> 1), this.width, this.height);
            int radius;
            if(this.type == 7) {
               // Radius grows with step: half the width divided by 3, 2, then 1. Width 30 gives
               // radii 5, 7 and 15, and any other step keeps radius 0.
               radius = 0;
               if(this.step >= 0 && this.step <= 2) {
                  radius = (this.width >> 1) / (3 - this.step);
               }

               g.setColor(outerColor);
               g.fillArc(drawX - radius, drawY - radius, radius << 1, radius << 1, 0, 360);
               g.setColor(innerColor);
               g.fillArc(drawX - (radius >> 1), drawY - (radius >> 1), radius, radius, 0, 360);
            } else if(this.step == 0) {
               g.setColor(outerColor);
               g.fillArc(drawX - 5, drawY - 5, 10, 10, 0, 360);
               g.setColor(innerColor);
               g.fillArc(drawX - 3, drawY - 3, 6, 6, 0, 360);
            } else if(this.step == 1) {
               g.setColor(outerColor);
               g.fillArc(drawX - (this.width >> 1) + 2, drawY - (this.height >> 1) + 2, this.width - 4, this.height - 4, 0, 360);
               g.setColor(innerColor);
               g.fillArc(drawX - (this.width >> 1) + 4, drawY - (this.height >> 1) + 4, this.width - 8, this.height - 8, 0, 360);
            } else if(this.step == 2) {
               g.setColor(outerColor);
               g.drawArc(drawX - (this.width >> 1), drawY - (this.height >> 1), this.width, this.height, 0, 360);
               g.drawArc(drawX - (this.width >> 1) + 1, drawY - (this.height >> 1) + 1, this.width - 2, this.height - 2, 0, 360);
            }
         }

	}

	/**
	 * Draws the current animation frame anchored with flags 3. The last argument is not read.
	 */
	public final void paintSequence(Graphics g, int xOffset, int yOffset, int unused) {
		 this.paint(g, this.sequence[this.frameIndex], xOffset, yOffset, 3);
	}

	/**
	 * frameIndex here indexes frames directly, not sequence. Only types 2, 3, 4 and 7 go to
	 * paintEffect, and 8 and 9 to paintBar, so types 1 and 6 draw a frame here.
	 */
	public final void paint(Graphics g, int frameIndex, int xOffset, int yOffset, int flags) {
		if(this.type != 2 && this.type != 4 && this.type != 3 && this.type != 7) {
            if(this.type != 8 && this.type != 9) {
               if(this.visible) {
                  int drawX = this.x + xOffset;
                  int drawY = this.y + yOffset;
                  this.frames[frameIndex].drawAnchored(g, drawX, drawY, flags);
               }

               return;
            }

            this.paintBar(g, xOffset, yOffset);
         } else {
            this.paintEffect(g, xOffset, yOffset);
         }

	}

	private void paintBar(Graphics g, int xOffset, int yOffset) {
		 // A bar shows only while repeats is above zero. Each is 9 px tall, a 5 px core between 2
		 // px edges, drawn at x and y without the offsets.
		 if(this.repeats > 0) {
            int barX = this.x;
            int barY = this.y;
            switch(this.type) {
            // Type 8 runs from x to the right edge of the screen; type 9 runs from the left edge
            // to x.
            case 8:
               g.setColor('\uffff');
               g.fillRect(barX, barY, Platform.screenWidth - barX, 2);
               g.setColor(16777215);
               g.fillRect(barX, barY + 2, Platform.screenWidth - barX, 5);
               g.setColor('\uffff');
               g.fillRect(barX, barY + 2 + 5, Platform.screenWidth - barX, 2);
               break;
            case 9:
               g.setColor('\uffff');
               g.fillRect(0, barY, barX, 2);
               g.setColor(16777215);
               g.fillRect(0, barY + 2, barX, 5);
               g.setColor('\uffff');
               g.fillRect(0, barY + 2 + 5, barX, 2);
            }

         }
	}

	public void update() {
		if(this.alive) {
            // Time rises by 50 per call, the same unit as durations read from the descriptor.
            this.elapsed += 50;
            if(this.shakeCount >= 0) {
               --this.shakeCount;
            }

            switch(this.type) {
            case 1:
            case 3:
            case 7:
               // Rings advance step once per duration. repeats of zero freezes them.
               if(this.repeats == 0 || this.elapsed < this.duration) {
			break;
			}

               this.step += this.stepDelta;
               // Reaching step 3, or step -1 with repeats left, counts one repeat and undoes the
               // step. So with stepDelta 1, step goes 0, 1, 2, and each later boundary costs a
               // repeat while step stays at 2.
               if((this.repeats <= 0 || this.step != -1) && this.step != 3) {
                  this.elapsed = 0;
			} else {
                     --this.repeats;
                     this.step -= this.stepDelta;
                     // A ring whose repeats fall to zero or below dies when finite is set. A
                     // negative starting repeats therefore dies at the first boundary.
                     if(this.repeats <= 0 && this.finite) {
                        this.alive = false;
                     }

                  this.elapsed = 0;
               }
			   break;
            case 2:
            case 4:
               // Type 2 lowers its colour value by a fixed amount each tick.
               if(this.type != 4) {
                  this.fillColor -= 263168;
               }

               for(int i = 0; i < MAX_PARTICLES; ++i) {
                  if(this.particleAlive[i]) {
                     if(this.type == 4) {
                        this.particlePos[i][0] += this.particleVel[i][0];
                        this.particlePos[i][1] += this.particleVel[i][1];
                        // Type 4 speeds decay by 256 toward zero, so 3072 (3 px) stops after 12
                        // ticks.
                        if(this.particleVel[i][0] < 0) {
                           this.particleVel[i][0] += 256;
                        } else if(this.particleVel[i][0] > 0) {
                           this.particleVel[i][0] -= 256;
                        }

                        if(this.particleVel[i][1] < 0) {
                           this.particleVel[i][1] += 256;
                        } else if(this.particleVel[i][1] > 0) {
                           this.particleVel[i][1] -= 256;
                        }
                     } else {
                        this.particlePos[i][0] += this.particleVel[i][0];
                        this.particlePos[i][1] += this.particleVel[i][1];
                        // Type 2 falls: gravity adds a quarter pixel per tick to vertical speed.
                        this.particleVel[i][1] += 256;
                     }
                  }
               }

               if(this.elapsed >= this.duration) {
                  this.alive = false;
               }
			   break;
            case 5:
               // Any repeats other than -1 means the bounce has settled. The actor then lives 400
               // more units, 8 calls, before dying.
               if(this.repeats != -1) {
                  if(this.elapsed >= 400) {
                     this.alive = false;
                  }

                  return;
               }

               // Sliding phase: x moves by step, and velocity gathers acceleration, which rises by
               // one each tick while velocity is negative.
               this.setOffset(this.x + this.step, this.y);
               this.velocity += this.acceleration;
               if(this.velocity < 0) {
                  ++this.acceleration;
                  return;
               }

                  // When velocity climbs back to zero, it restarts with half the acceleration,
                  // reversed. Starting at -4, velocity runs -4, -7, -9, -10, -10, -9, -7, -4, 0,
                  // then cycles from -2 and -1. -1/2 truncates to 0, which settles it.
                  this.velocity = 0;
                  this.acceleration = -this.acceleration / 2;
                  if(this.acceleration == 0) {
                     this.repeats = 1;
                     this.elapsed = 0;
                     return;
                  }
			  break;
            case 6:
               // Toggles between 0 and 1. The beam drawing does not read it.
               this.frameIndex = (this.frameIndex + 1) % 2;
               if(this.elapsed >= this.duration) {
                  this.alive = false;
               }
			   break;
            case 8:
            case 9:
               // Counts down the ticks the bar stays visible.
               --this.repeats;
               this.setOffset(this.x, this.y);
			   break;
            default:
               // Other types drift by step and stepDelta per tick. repeats of 0 keeps the frame
               // fixed, and -1 loops forever.
               this.setOffset(this.x + this.step, this.y + this.stepDelta);
               this.velocity += this.acceleration;
               if(this.repeats != 0) {
                  if(this.elapsed < this.duration) {
                     return;
                  }

                  // Type 0 counts one loop each time the frame wraps to 0. On the last loop it
                  // holds the final sequence entry and dies if finite.
                  this.nextFrame();
                  if(this.type == 0 && this.frameIndex == 0 && this.repeats > 0) {
                     --this.repeats;
                     if(this.repeats <= 0) {
                        this.setFrame(this.sequence.length - 1);
                        if(this.finite) {
                           this.alive = false;
                        }
                     }
                  }

                  this.elapsed = 0;
               }
            }

         }
	}

	/**
	 * The unchecked generic cast lets a checked exception escape undeclared. The RuntimeException
	 * return type only lets callers write throw rethrow(e); the method never returns.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Particle count for types 2 and 4.
	 */
	private static final int MAX_PARTICLES = 20;
	public int acceleration;
	/**
	 * -1 by default, which means endless looping for frame types and the sliding phase for type 5.
	 */
	public int repeats = -1;
	/**
	 * Time since the last frame or step change, in units of 50 per update.
	 */
	private int elapsed;
	private int duration;
	/**
	 * Its meaning depends on type: x drift per tick for frame types and type 5, the stage for
	 * rings, and the direction for the beam.
	 */
	public int step;
	public int stepDelta;
	public boolean finite;
	private int fillColor = 16769024;
	private int[][] particlePos;
	private short[][] particleVel;
	private byte[] particleSize;
	private boolean[] particleAlive;
}
