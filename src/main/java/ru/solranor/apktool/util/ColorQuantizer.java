/*
 * Builds a 256-colour palette from a buffer of 3-byte pixels by training 256 neurons of three
 * components each. quantize fixes the order of work. learn samples pixels on a stride; findWinner
 * picks a neuron, and moveNeuron and updateNeighbours pull it and its index neighbours toward the
 * sample with shrinking strength and radius. unbiasColors scales the values back down and records
 * each neuron's number. buildIndex sorts by the middle component and fills netIndex for
 * nearestIndex. getPalette writes the colours out in neuron-number order.
 */
package ru.solranor.apktool.util;

// Neural-network colour quantizer that reduces an RGB byte buffer to a 256-colour palette.
class ColorQuantizer {

    protected byte[] pixels;
    protected int pixelLength;
    protected int[][] network;
    /**
     * For each middle-component value, netIndex holds the sorted position where nearestIndex
     * starts searching.
     */
    protected int[] netIndex = new int[256];
    /**
     * findWinner uses bias and freq to steer wins away from neurons that win often.
     */
    protected int[] bias = new int[256];
    protected int[] freq = new int[256];
    protected int[] radPower = new int[32];
    protected int alphaFactor;
    protected int sampleFactor;

    public ColorQuantizer(byte[] pixels, int length, int sample) {
        this.pixels = pixels;
        this.pixelLength = length;
        this.sampleFactor = sample;
        this.network = new int[256][];
        for (int i = 0; i < 256; i++) {
            this.network[i] = new int[4];
            int[] p = this.network[i];
            // The neurons start as a gray ramp in the ×16 learning scale: neuron 100 gets 1600 in
            // all three slots.
            p[0] = p[1] = p[2] = (i << 12) / 256;
            this.freq[i] = 256;
            this.bias[i] = 0;
        }
    }

    /**
     * Needs unbiasColors and buildIndex to have run first. It walks up from netIndex[g] and down
     * from one below, summing absolute differences. A direction stops once the middle-component
     * gap alone reaches the best distance, since the sort makes entries further along differ more
     * in that component. It returns the neuron number in slot 3, or -1 if nothing comes within
     * 1000.
     */
    public int nearestIndex(int _b, int _g, int _r) {
        int bestd = 1000;
        int best = -1;
        int i = this.netIndex[_g];
        int j = i - 1;
        while (i < 256 || j >= 0) {
            if (i < 256) {
                int[] q = this.network[i];
                int dist = q[1] - _g;
                if (dist >= bestd) {
                    i = 256;
                } else {
                    i++;
                    dist = (dist < 0) ? -dist : dist;
                    int b = q[0] - _b;
                    if (b < 0) {
                        b = -b;
                    }
                    dist += b;
                    if (dist < bestd) {
                        int r = q[2] - _r;
                        if (r < 0) {
                            r = -r;
                        }
                        dist += r;
                        if (dist < bestd) {
                            bestd = dist;
                            best = q[3];
                        }
                    }
                }
            }
            if (j >= 0) {
                int[] q = this.network[j];
                int dist = _g - q[1];
                if (dist >= bestd) {
                    j = -1;
                } else {
                    j--;
                    dist = (dist < 0) ? -dist : dist;
                    int b = q[0] - _b;
                    if (b < 0) {
                        b = -b;
                    }
                    dist += b;
                    if (dist < bestd) {
                        int r = q[2] - _r;
                        if (r < 0) {
                            r = -r;
                        }
                        dist += r;
                        if (dist < bestd) {
                            bestd = dist;
                            best = q[3];
                        }
                    }
                }
            }
        }
        return best;
    }
	
    /**
     * Moves neighbours at distance m, out to rad exclusive, by radPower[m]/262144 of their gap to
     * the sample. The winner itself is left to moveNeuron. The clamps to -1 and 256 keep indices
     * in 0..255. In the first table, radPower[1] = (1023·256/1024)·1024 = 261120, just under a
     * full move.
     */
    protected void updateNeighbours(int rad, int i, int b, int g, int r) {
        int lo = i - rad;
        if (lo < -1) {
            lo = -1;
        }
        int hi = i + rad;
        if (hi > 256) {
            hi = 256;
        }
        int j = i + 1;
        int k = i - 1;
        int m = 1;
        while (j < hi || k > lo) {
            int a = this.radPower[m++];
            if (j < hi) {
                int[] p = this.network[j++];
                try {
                    p[0] -= a * (p[0] - b) / 262144;
                    p[1] -= a * (p[1] - g) / 262144;
                    p[2] -= a * (p[2] - r) / 262144;
                } catch (Exception e) {}
            }
            if (k > lo) {
                int[] p = this.network[k--];
                try {
                    p[0] -= a * (p[0] - b) / 262144;
                    p[1] -= a * (p[1] - g) / 262144;
                    p[2] -= a * (p[2] - r) / 262144;
                } catch (Exception e) {}
            }
        }
    }
	
    /**
     * The index array inverts the neuron numbers held in slot 3, so entry n fills bytes 3n to 3n+2
     * regardless of sorted order.
     */
    public byte[] getPalette() {
        byte[] colorMap = new byte[768];
        int[] index = new int[256];
        for (int i = 0; i < 256; i++) {
            index[this.network[i][3]] = i;
        }
        int k = 0;
        for (int i = 0; i < 256; i++) {
            int j = index[i];
            colorMap[k++] = (byte) this.network[j][0];
            colorMap[k++] = (byte) this.network[j][1];
            colorMap[k++] = (byte) this.network[j][2];
        }
        return colorMap;
    }
	
    /**
     * Returns the lowest biased distance, not the nearest neuron. The truly nearest neuron loses
     * 65536 in bias, which adds 65536 >> 12 = 16 to its biased distance on later calls.
     */
    protected int findWinner(int b, int g, int r) {
        int bestd = Integer.MAX_VALUE;
        int best = -1;
        int bestbiasdist = Integer.MAX_VALUE;
        int bestbiaspos = -1;
        for (int i = 0; i < 256; i++) {
            int[] n = this.network[i];
            int dist = n[0] - b;
            dist = (dist < 0) ? -dist : dist;
            int a = n[1] - g;
            a = (a < 0) ? -a : a;
            dist += a;
            a = n[2] - r;
            a = (a < 0) ? -a : a;
            dist += a;
            if (dist < bestd) {
                bestd = dist;
                best = i;
            }
            int biasdist = dist - (this.bias[i] >> 12);
            if (biasdist < bestbiasdist) {
                bestbiasdist = biasdist;
                bestbiaspos = i;
            }
            int betafreq = this.freq[i] >> 10;
            this.freq[i] -= betafreq;
            this.bias[i] += betafreq << 10;
        }
        this.freq[best] += 64;
        this.bias[best] -= 65536;
        return bestbiaspos;
    }

    /**
     * With alpha 1024 the neuron lands on the sample: 1000 moving toward 2000 gives 1000 -
     * 1024·(-1000)/1024 = 2000.
     */
    protected void moveNeuron(int alpha, int i, int b, int g, int r) {
        int[] n = this.network[i];
        n[0] -= alpha * (n[0] - b) / 1024;
        n[1] -= alpha * (n[1] - g) / 1024;
        n[2] -= alpha * (n[2] - r) / 1024;
    }

    /**
     * Selection sort that swaps all four slots, so each number moves with its colour. Values with
     * no entries point at the first entry above them.
     */
    public void buildIndex() {
        int previouscol = 0;
        int startpos = 0;
        for (int i = 0; i < 256; i++) {
            int[] p = this.network[i];
            int smallpos = i;
            int smallval = p[1];
            for (int j = i + 1; j < 256; j++) {
                int[] q = this.network[j];
                if (q[1] < smallval) {
                    smallpos = j;
                    smallval = q[1];
                }
            }
            int[] q = this.network[smallpos];
            if (i != smallpos) {
                int j;
                j = q[0];
                q[0] = p[0];
                p[0] = j;
                j = q[1];
                q[1] = p[1];
                p[1] = j;
                j = q[2];
                q[2] = p[2];
                p[2] = j;
                j = q[3];
                q[3] = p[3];
                p[3] = j;
            }
            if (smallval != previouscol) {
                // This parses as (startpos + i) >> 1, the midpoint of the run. A run at positions
                // 10..13 followed by a new value at 14 gives 12.
                this.netIndex[previouscol] = startpos + i >> 1;
                for (int j = previouscol + 1; j < smallval; j++) {
                    this.netIndex[j] = i;
                }
                previouscol = smallval;
                startpos = i;
            }
        }
        this.netIndex[previouscol] = startpos + 255 >> 1;
        for (int j = previouscol + 1; j < 256; j++) {
            this.netIndex[j] = 255;
        }
    }
	
    public void learn() {
        // Inputs under 1509 bytes are read in full, pixel after pixel.
        if (this.pixelLength < 1509) {
            this.sampleFactor = 1;
        }
        // Sample 10 gives 30 + 9/3 = 33, so alpha decays from 1024 to 1024 - 31 = 993.
        this.alphaFactor = 30 + (this.sampleFactor - 1) / 3;
        byte[] p = this.pixels;
        int lengthcount = this.pixelLength;
        int samplepixels = this.pixelLength / (3 * this.sampleFactor);
        // With length 30000 and sample 10 there are 1000 samples, and alpha and radius shrink
        // every 10 of them.
        int delta = samplepixels / 100;
        for (int i = 0; i < 32; i++) {
            this.radPower[i] = (1024 - i * i) * 256 / 1024 * 1024;
        }
        int step;
        if (this.pixelLength < 1509) {
            step = 3;
        } else if (this.pixelLength % 499 != 0) {
            step = 1497;
        } else if (this.pixelLength % 491 != 0) {
            step = 1473;
        } else if (this.pixelLength % 487 != 0) {
            step = 1461;
        } else {
            step = 1509;
        }
        int pix = 0;
        int alpha = 1024;
        int rad = 32;
        int radiusBias = 2048;
        int i = 0;
        while (i < samplepixels) {
            // Scaled ×16 to match the neurons; unbiasColors undoes this.
            int b = (p[pix + 0] & 0xFF) << 4;
            int g = (p[pix + 1] & 0xFF) << 4;
            int r = (p[pix + 2] & 0xFF) << 4;
            int j = findWinner(b, g, r);
            moveNeuron(alpha, j, b, g, r);
            if (rad != 0) {
                updateNeighbours(rad, j, b, g, r);
            }
            pix += step;
            if (pix >= lengthcount) {
                pix -= this.pixelLength;
            }
            i++;
            // delta is 0 with under 100 samples; setting it to 1 keeps i % delta valid.
            if (0 == delta) {
                delta = 1;
            }
            if (i % delta == 0) {
                alpha -= alpha / alphaFactor;
                radiusBias -= radiusBias / 30;
                // 2048 >> 6 = 32. After one decay, 2048 - 68 = 1980 gives 30. At 1 or below,
                // neighbours are no longer updated.
                rad = radiusBias >> 6;
                if (rad <= 1) {
                    rad = 0;
                }
                for (j = 0; j < rad; j++) {
                    // At distance j, the pull is (rad² - j²)/rad² of alpha, in 1/256 steps.
                    radPower[j] = (rad * rad - j * j) * 256 / (rad * rad) * alpha;
                }
            }
        }
    }
	
    /**
     * unbiasColors must precede buildIndex, because the sort carries the numbers it sets and
     * getPalette reads them back.
     */
    public byte[] quantize() {
        learn();
        unbiasColors();
        buildIndex();
        return getPalette();
    }
	
    public void unbiasColors() {
        for (int i = 0; i < 256; i++) {
            this.network[i][0] >>= 4;
            this.network[i][1] >>= 4;
            this.network[i][2] >>= 4;
            this.network[i][3] = i;
        }
    }
}
