import javax.microedition.lcdui.Image;

public final class ImageFilter {

	/**
	 * Copies the image one row at a time into a packed ARGB array, changes it by type, and builds
	 * a new image with alpha ignored. Types 1 to 6 recolor each pixel, 7 blurs, and any other type
	 * returns an unchanged copy.
	 */
	public static Image applyFilter(Image img, int type) {

		int w = img.getWidth(), h = img.getHeight();
		int[] src = new int[w * h];
		int[] tmp = new int[w];

		for (int y = 0; y < h; y++) {

			img.getRGB(tmp, 0, w, 0, y, w, 1);
			System.arraycopy(tmp, 0, src, y * w, tmp.length);
		}

		System.gc();

		// Types of zero or below also pass through this loop; with no matching branch their colors
		// stay the same.
		if (type <= 6) {

			int i = 0, red, green, blue, average;

			while(i < src.length) {
				
				red = (src[i] >> 16) & 255;
				green = (src[i] >> 8) & 255;
				blue = src[i] & 255;
				
				if (type == 1) {

					average = (red + green + blue) / 3;
					
					red = average;
					green = average;
					blue = average;

				} else if (type == 2) {

					red = 255 - red;
					green = 255 - green;
					blue = 255 - blue;

				} else if (type == 3) {

					average = (red + green + blue) / 3;
					
					// Warm tint: an average of 200 gives red 255 (280 capped), green 240, blue
					// 200.
					red = average + 80;
					green = average + 40 ;
					blue = average;
					
					if(red > 255) {red = 255;}
					if(green > 255) {green = 255;}
					
				} else if (type == 4) {

					average = (red + green + blue) / 3;
					
					if(average > 128) { 
						red = 255;
						green = 255; 
						blue = 255; 
					} else  { 
						red = 0;
						green = 0; 
						blue = 0; 
					}

				} else if (type == 5) {

					average = 255 - (red + green + blue) / 3;
					
					red = red + average;
					green = green + average;
					blue = blue + average;

				} else if (type == 6) {

					if(red > 127) {
						// Folds each channel around its midpoint: 0 and 255 both become 254, and
						// 127 and 128 both become 0.
						red = 2 * (red - 128);
					} else {
						red = 2 * (127 - red);
					}
					
					if(green > 127) {
						green = 2 * (green - 128);
					} else {
						green = 2 * (127 - green);
					}
					
					if(blue > 127) {
						blue = 2 * (blue - 128);
					} else {
						blue = 2 * (127 - blue);
					}

				}
				
			    // Every rewritten pixel gets full alpha, whatever it had before.
			    src[i] = 255 << 24 | red << 16 | green << 8 | blue;

			    i++;
			}

		} else if (type == 7) {

			// two transposing passes: horizontal blur, then vertical blur
			int[] buffer1 = src;
			// The first pass writes the transposed result into buffer2. The second pass blurs
			// buffer2's h-long rows back into buffer1, and the second transpose restores the
			// original layout.
			int[] buffer2 = new int[buffer1.length];
			src = blur(buffer1, buffer2, w, h);
			src = blur(buffer2, buffer1, h, w);
		}

		return Image.createRGBImage(src, w, h, false);
	}

	// box blur along rows of p1, written transposed into p2
	private static int[] blur(int[] p1, int[] p2, int w, int h) {

		// ctn is the radius, so each window holds 21 samples. div turns a channel sum into its
		// average, so a sum of 2100 gives 100.
		int dx, sx, wn = w - 1, a, r, g, b, p, sp, ep, oi, ix, ctn = 10, d = (2 * ctn + 1);
		int[] div = new int[256 * d];
		int i = 0;

		while(i < 256 * d) {

			div[i] = i / d;
			i++;
		}

		int sy = ix = 0;

		while(sy < h) {

			dx = -ctn;
			oi = sy;
			a = r = g = b = 0;

			while(dx <= ctn) {

				// Near the edges the window repeats the end pixel, so dx of -3 reads column 0.
				sx = dx < 0 ? 0 : dx > wn ? wn : dx;
				p = p1[ix + sx];
				a += p >>> 24;
				r += (p & 0xff0000) >> 16;
				g += (p & 0xff00) >> 8;
				b += p & 0xff;
				dx += 1;
			}

			sx = 0;
			while(sx < w) {
				
				p2[oi] = div[a] << 24 | div[r] << 16 | div[g] << 8 | div[b];
				sp = sx + ctn + 1;
				sp = sp > wn ? wn : sp;
				ep = sx - ctn;
				ep = ep < 0 ? 0 : ep;
				p = p1[ix + sp];
				sp = p1[ix + ep];
				// Slides the window one step by adding the pixel entering at the right and
				// removing the one leaving at the left, both clamped to the row.
				a += (p >>> 24) - (sp >>> 24);
				r += ((p & 0xff0000) - (sp & 0xff0000)) >> 16;
				g += ((p & 0xff00) - (sp & 0xff00)) >> 8;
				b += (p & 0xff) - (sp & 0xff);
				// The output goes to index sx*h+sy, which transposes the row into a column.
				oi += h;
				sx += 1;
			}

			ix += w;
			sy += 1;
		}

		return p2;
	}
}
