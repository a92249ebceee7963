/**
 * Animates count independent integer values, each a slot across parallel arrays, with each value
 * held times 100 for sub-unit precision. start sets a slot's from, target and rates, step is
 * called once per frame to advance every active slot, and valueAt reads the whole-unit result. A
 * slot stops only when its scaled value lands exactly on the target.
 */
final class Tweener
{
    int count;
    int[] currentScaled;
    int[] startScaled;
    int[] travelLimit;
    int[] currentValue;
    int[] targetScaled;
    int[] decayRate;
    int[] easeRate;
    int[] phase;
    boolean[] active;

    public Tweener(int count)
    {
        this.count = count;
        this.active = new boolean[count];
        this.currentScaled = new int[count];
        this.currentValue = new int[count];
        this.startScaled = new int[count];
        this.targetScaled = new int[count];
        this.decayRate = new int[count];
        this.phase = new int[count];
        this.easeRate = new int[count];
        this.travelLimit = new int[count];
    }

    final void start(int slot, int from, int to, int easePercent, int travelPercent, int decayPercent)
    {
        this.active[slot] = true;
        this.currentValue[slot] = from;
        this.currentScaled[slot] = from * 100;
        this.startScaled[slot] = this.currentScaled[slot];
        this.targetScaled[slot] = to * 100;
        this.decayRate[slot] = decayPercent;
        this.easeRate[slot] = easePercent;
        this.phase[slot] = 0;
        // Phase 0 ends once the value has moved this far. With from 130, to 100 and travel 80, the
        // limit is 2400 scaled, or 24 units.
        this.travelLimit[slot] = Math.abs(((this.targetScaled[slot] - this.startScaled[slot]) * travelPercent) / 100);
    }

    final int valueAt(int slot)
    {
        return this.currentValue[slot];
    }

    // Phase 0 eases toward the target; phase 1 oscillates around it until it settles
    final void step()
    {
        int slot = 0;
        while (slot < this.count)
        {
            if (this.active[slot])
            {
                switch (this.phase[slot])
                {
                    case 0:
                    {
                        this.currentScaled[slot] = this.currentScaled[slot] + ((this.targetScaled[slot] - this.currentScaled[slot]) * this.easeRate[slot]) / 100;
                        this.currentValue[slot] = this.currentScaled[slot] / 100;
                        if (this.travelLimit[slot] <= Math.abs(this.currentScaled[slot] - this.startScaled[slot]))
                        {
                            this.phase[slot] = 1;
                        }
                        break;
                    }
                    case 1:
                    {
                        // Reflects the remaining offset to the other side and shrinks it by
                        // decayRate percent. From 130 to 100 with ease 80 and decay 30, one easing
                        // step reaches 10600. This line then gives 9820, 10054, 9984, 10004, 9999
                        // and 10000, where the slot stops, because integer division toward zero
                        // eventually makes the offset 0.
                        this.currentScaled[slot] = this.targetScaled[slot] + ((this.targetScaled[slot] - this.currentScaled[slot]) * this.decayRate[slot]) / 100;
                        this.currentValue[slot] = this.currentScaled[slot] / 100;
                        if (this.currentScaled[slot] == this.targetScaled[slot])
                        {
                            this.active[slot] = false;
                        }
                        break;
                    }
                }
            }
            slot++;
        }
        return;
    }
}
