/*
 * Reduces an RGB byte array to a 256-entry palette with a self-organising neural network. quantize
 * runs the stages in the order they need. learn trains 256 neurons on sampled pixels while
 * shrinking the learning rate and the neighbourhood. unbiasNetwork scales the neurons back to byte
 * range and tags each with its colour number. buildIndex sorts the neurons by green and fills a
 * lookup table, and getColormap emits the palette. nearestIndex maps a colour to a palette index
 * and relies on buildIndex having run; during learning every neuron value carries netbiasshift
 * extra fractional bits.
 */
package ru.solranor.apktoom.util;

class NeuralColorQuantizer {
   /**
    * The number of times alpha and the radius are decayed over one pass through the samples.
    */
   protected static final int ncycles = 100;
   protected static final int netsize = 256;
   protected static final int maxnetpos = netsize - 1;
   protected static final int netbiasshift = 4;
   protected static final int initrad = netsize >> 3;
   /**
    * That is 32 scaled by 64, so shifting right by radiusbiasshift gives back a radius of 32
    * neurons.
    */
   protected static final int initradius = initrad * (1 << 6);
   protected static final int radiusbiasshift = 6;
   protected static final int radiusdec = 30;
   protected static final int alphabiasshift = 10;
   protected static final int initAlpha = 1 << alphabiasshift;
   protected static final int gammashift = 10;
   protected static final int radbiasshift = 8;
   protected static final int radbias = 1 << radbiasshift;
   protected static final int alpharadbshift = alphabiasshift + radbiasshift;
   protected static final int alpharadbias = 1 << alpharadbshift;
   protected static final int prime1 = 499;
   protected static final int prime2 = 491;
   protected static final int prime3 = 487;
   protected static final int prime4 = 503;
   /**
    * Equals 1509 bytes. learn uses every pixel, with a step of 3, for inputs smaller than this.
    */
   protected static final int minpicturebytes = 3 * prime4;

   protected byte[] pixels;
   protected int dataLength;
   protected int sampleFactor;
   protected int cycleDecay;

   /**
    * Each row holds three components and then the colour number written by unbiasNetwork.
    * buildIndex reorders whole rows, so that number is what keeps track of each neuron.
    */
   protected int[][] network; /* BGRc */
   /**
    * One entry per green value 0..255, holding the row where nearestIndex starts its search.
    */
   protected int[] netIndex = new int[256];

   // bias and freq arrays for learning
   protected int[] bias = new int[netsize];
   /**
    * freq starts at intbias/netsize = 256 for every neuron, and bias starts at 0.
    */
   protected int[] freq = new int[netsize];

   // radpower for precomputation
   protected int[] radPower = new int[initrad];

   public NeuralColorQuantizer(byte[] pixels, int length, int sampleFactor) {
      this.pixels = pixels;
      this.dataLength = length;
      this.sampleFactor = sampleFactor;

      network = new int[netsize][];
      for (int i=0; i < netsize; ++i) {
         network[i] = new int[4];
         int[] p = network[i];
         // Spreads the neurons along the grey diagonal: neuron i starts at i*16, which is i on the
         // biased scale, so neuron 255 starts at 4080.
         p[0] = p[1] = p[2] = (i << (netbiasshift+8))/netsize;
         freq[i] = intbias/netsize;
         bias[i] = 0;
      }
   }

   public byte[] getColormap() {
      byte[] map = new byte[3 * netsize];
      int[] index = new int[netsize];
      // index maps each colour number to the row that now holds it. The palette therefore comes
      // out in colour-number order, 3 bytes per entry and 768 bytes in all.
      for (int i = 0; i < netsize; ++i)
         index[network[i][3]] = i;
      int k = 0;
      for (int i = 0; i < netsize; ++i) {
         int j = index[i];

         map[k++] = (byte) (network[j][0]);
         map[k++] = (byte) (network[j][1]);
         map[k++] = (byte) (network[j][2]);
      }

      return map;
   }

   public void buildIndex() {
      int previouscol = 0;
      int startpos = 0;
      for (int i = 0; i < netsize; i++) {
         int[] p = network[i];
         // This is a selection sort on green: each pass finds the smallest green in i..255 and
         // swaps that whole row into position i.
         int smallpos = i;
         int smallval = p[1]; // index on g
         // find smallest in i..netsize-1
         for (int j = i+1; j < netsize; j++) {
            int[] q = network[j];
            if (q[1] < smallval) {
               smallpos = j;
               smallval = q[1]; // index on g
            }
         }
         int[] q = network[smallpos];
         // swap p (i) and q (smallpos) entries
         if (i != smallpos) {
            int j = q[0];   q[0] = p[0];   p[0] = j;
            j = q[1]; q[1] = p[1]; p[1] = j;
            j = q[2]; q[2] = p[2]; p[2] = j;
            j = q[3]; q[3] = p[3]; p[3] = j;
         }
         // smallval entry is now in position i

         if (smallval != previouscol) {
            netIndex[previouscol] = (startpos+i) >> 1;
            for (int j = previouscol+1; j < smallval; j++)
               netIndex[j] = i;
            previouscol = smallval;
            startpos = i;
         }
      }
      // Closes the last run against maxnetpos and points every larger green value at the final
      // row.
      netIndex[previouscol] = (startpos+maxnetpos) >> 1;
      for (int j = previouscol+1; j < 256; j++)
         netIndex[j] = maxnetpos;
   }

   public int nearestIndex(int b, int g, int r) {

      // search for BGR values 0..255 (after net is unbiased) and return colour
      // index
      int dist, a;
      // This is above 765, the largest sum of three byte differences, so the first row examined
      // always becomes best.
      int bestd = 1000; // biggest possible dist is 256*3
      int best = -1;
      int i = netIndex[g]; // index on g
      int j = i-1; // start at netIndex[g] and work outwards

      // Rows are sorted by green, so each direction stops as soon as the green gap alone reaches
      // bestd, since no row further out can be closer.
      while ((i < netsize) || (j >= 0)) {
         if (i < netsize) {
            int[] p = network[i];
            dist = p[1] - g; // inx key
            if (dist >= bestd)
               i = netsize; // stop iter
            else {
               ++i;
               if (dist < 0)
                  dist = -dist;
               a = p[0] - b;
               if (a < 0)
                  a = -a;
               dist += a;
               if (dist < bestd) {
                  a = p[2] - r;
                  if (a < 0)
                     a = -a;
                  dist += a;
                  if (dist < bestd) {
                     bestd = dist;
                     // Returns the stored colour number, not the row position, so the result
                     // matches the slot order that getColormap uses.
                     best = p[3];
                  }
               }
            }
         }
         if (j >= 0) {
            int[] p = network[j];
            dist = g - p[1]; // inx key - reverse dif
            if (dist >= bestd)
               j = -1; // stop iter
            else {
               --j;
               if (dist < 0)
                  dist = -dist;
               a = p[0] - b;
               if (a < 0)
                  a = -a;
               dist += a;
               if (dist < bestd) {
                  a = p[2] - r;
                  if (a < 0)
                     a = -a;
                  dist += a;
                  if (dist < bestd) {
                     bestd = dist;
                     best = p[3];
                  }
               }
            }
         }
      }
      return best;
   }

   public byte[] quantize() {
      learn();

      unbiasNetwork();

      buildIndex();

      return getColormap();
   }

   public void learn() {
      int biasRadius = initradius;

      int step;
      // Small inputs are trained on every pixel.
      if (dataLength < minpicturebytes)
         sampleFactor = 1;
      // For example, a sampleFactor of 10 gives 33, so alpha loses about 1/33 of its value at each
      // decay step.
      cycleDecay = 30 + (sampleFactor - 1) / 3;
      
      // For example, 30000 bytes with a sampleFactor of 10 give 1000 samples and a delta of 10, so
      // decay happens after every 10 samples.
      int samplepixels = dataLength/(3*sampleFactor);

      byte[] p = pixels;
      int lim = dataLength;

      int delta = samplepixels/ncycles;
      int alpha = initAlpha;
      int radius = initradius;

      int rad = radius >> radiusbiasshift;

      // A radius of 1 or less turns neighbour updates off.
      if (rad <= 1)
         rad = 0;
      // radPower falls off with distance from the winner. With alpha 1024 and rad 32, radPower[0]
      // = 1024*256 = alpharadbias, a full move, and radPower[16] = 1024*192, three quarters of a
      // move.
      for (int i = 0; i < rad; i++)
         radPower[i] = alpha * (((rad*rad - i*i) * radbias)/(rad*rad));

      // Walk through the image in prime-sized steps
      if (dataLength < minpicturebytes)
         step = 3;
      else if (dataLength % prime1 != 0)
         step = 3 * prime1;
      else if (dataLength % prime2 != 0)
         step = 3 * prime2;
      else if (dataLength % prime3 != 0)
         step = 3 * prime3;
      else
         step = 3 * prime4;

      // The step is 3 times a prime that does not divide dataLength. When dataLength is a multiple
      // of 3, wrapping with pix -= dataLength therefore walks every pixel once before any repeats.
      int pix = 0; // next pixel

      for (int i = 0; i < samplepixels; ) {

         // Each byte is shifted left by netbiasshift to match the network's biased scale.
         int r = (p[pix + 0] & 0xff) << netbiasshift;
         int g = (p[pix + 1] & 0xff) << netbiasshift;
         int b = (p[pix + 2] & 0xff) << netbiasshift;

         // Find closest BGR in the network
         int j = updateWinner(r, g, b);

         alterSingle(alpha, j, r, g, b); // modify winning neuron

         if (rad != 0)
            alterNeighbors(rad, j, r, g, b);

         pix += step;
         // Every step is smaller than dataLength whenever the input reaches minpicturebytes, so
         // subtracting one length brings pix back into range.
         if (pix >= lim)
            pix -= dataLength;
         i++;
         // With fewer than 100 samples delta would be 0. Forcing it to 1 avoids a division by zero
         // and decays after every sample.
         if (delta == 0)
            delta = 1;
         // For example, alpha 1024 with a cycleDecay of 30 becomes 990, and biasRadius 2048
         // becomes 1980, which gives rad 30.
         if (i % delta == 0) {
            // Decrease alpha for next learning cycle
            alpha -= alpha / cycleDecay;

            biasRadius -= biasRadius / radiusdec;
            rad = biasRadius >> radiusbiasshift;
            if (rad <= 1)
               rad = 0;
            for (j = 0; j < rad; j++)
               radPower[j] = alpha * (((rad*rad - j*j) * radbias)/(rad*rad));
         }
      }
   }

   public void unbiasNetwork() {
      for (int i = 0; i < netsize; ++i) {
         network[i][0] >>= netbiasshift;
         network[i][1] >>= netbiasshift;
         network[i][2] >>= netbiasshift;
         // Records each row's colour number before buildIndex moves the rows, so palette slots
         // follow the training order.
         network[i][3] = i; // record colour no
      }
   }

   // move up to rad neighbours of neuron i towards (b,g,r)
   protected void alterNeighbors(int rad, int i, int b, int g, int r) {
      int
         j = i-rad;
         // j and k are exclusive bounds clamped to -1 and netsize, so the rows touched stay inside
         // the network.
         if (j < -1) j = -1;
      int
         k = i+rad;
         if (k > netsize) k = netsize;
   
      int p1 = i+1;
      int p2 = i-1;
   
      // Walks outward one neuron per step on both sides, so neuron i±m moves
      // radPower[m]/alpharadbias of its gap towards the sample.
      for (int m=1; (p1 < k) || (p2 > j); m++) {
         int a = radPower[m];
         if (p1 < k) {
            int[] p = network[p1++];
            try {
               p[0] -= (a * (p[0] - b)) / alpharadbias;
               p[1] -= (a * (p[1] - g)) / alpharadbias;
               p[2] -= (a * (p[2] - r)) / alpharadbias;
            } catch (Exception e){}
         }
         if (p2 > j) {
            int[] p = network[p2--];
            try {
               p[0] -= (a * (p[0] - b)) / alpharadbias;
               p[1] -= (a * (p[1] - g)) / alpharadbias;
               p[2] -= (a * (p[2] - r)) / alpharadbias;
            } catch (Exception e) {}
         }
      }
   }

   // alterSingle: move network neuron i towards  biased (b,g,r) by factor alpha
   protected void alterSingle(int alpha, int i, int b, int g, int r) {
      int[] p = network[i];
      // Moves the neuron by alpha/1024 of its gap to the sample. With alpha 1024, a value of 100
      // and a sample of 200 give 200; with alpha 512 they give 150.
      p[0] -= (alpha * (p[0] - b))/initAlpha;
      p[1] -= (alpha * (p[1] - g))/initAlpha;
      p[2] -= (alpha * (p[2] - r))/initAlpha;
   }

   protected int updateWinner(int b, int g, int r) {
      int dist;
      int a;

      // This is Integer.MAX_VALUE, so the first neuron becomes both the nearest and the
      // biased-best candidate.
      int bestd = ~(1 << 31);
      int bestbiasdist = bestd;
      int j;
      int best = -1;
      int bestIndex = -1;

      for (int i=0; i < netsize; ++i) {
         int[] p = network[i];

         j = p[0] - b;

         if (j < 0)
            j = -j;
         a = p[1] - g;
         if (a < 0)
            a = -a;
         dist = j + a;

         a = p[2] - r;
         if (a < 0)
            a = -a;
         dist += a;

         if (dist < bestd) {
            bestd = dist;
            bestIndex = i;
         }

         // bias is held in 16-bit fixed point, and shifting it right by 12 brings it to the 4-bit
         // distance scale. Neurons that win often build up a negative bias and so get a larger
         // biased distance.
         a = dist-(bias[i] >> (intbiasshift-netbiasshift));
         if (a < bestbiasdist) {
            bestbiasdist = a;
            best = i;
         } else
            a = bestbiasdist;

         // Every neuron's freq decays by 1/1024, and that amount, shifted up by gammashift, is
         // added to its bias, so neurons that rarely win gain a growing advantage.
         a = freq[i] >> betashift;
         freq[i] -= a;
         bias[i] += (a << gammashift);   
      }

      // Only the plainly nearest neuron gets the frequency boost and the bias penalty, while the
      // value returned is the bias-adjusted winner.
      freq[bestIndex] += beta;
      bias[bestIndex] -= betagamma;

      return best;
   }

   // control parameters

   // beta = 1/1024
   protected static final int betashift = 10;

   // bias for fractions
   public static final int intbiasshift = 16;

   /**
    * intbias is 65536. Because gammashift equals betashift, betagamma below equals intbias, and
    * beta is 64.
    */
   public static final int intbias = 1 << intbiasshift;

   // bias penalty applied to the closest neuron
   public static final int betagamma = intbias << (gammashift - betashift);

   // frequency increment for the closest neuron
   public static final int beta = intbias >> betashift;

}
