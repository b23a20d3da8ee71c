/*
 * Holds a byte array for an AnchorElement and renders it as a string of decimal digits.
 */
package app.ui;

public final class PackedValue
{

    public int      index;
    public byte[]   digits;
    public int      flip;
    final AnchorElement owner;

    public PackedValue(AnchorElement owner)
    {
        this.owner = owner;
        this.index = -1;
        this.flip = 0;
    }

    /**
     * Each element before the final one adds three digits (hundreds, tens, units), then "000"
     * follows. Null digits give null; fewer than two elements make the index negative. Example:
     * {12, 5, 0} gives "012005000".
     */
    public final String formatValue()
    {
        String result = null;

        if (this.digits != null)
        {
            result = "";
            int last = this.digits.length - 2;

            for (int i = 0; i < last; i++)
            {
                result = result + this.digits[i] / 100;
                result = result + this.digits[i] % 100 / 10;
                result = result + this.digits[i] % 10;
            }

            result = result + this.digits[this.digits.length - 2] % 10000 / 100;
            result = result + this.digits[this.digits.length - 2] % 10000 % 100 / 10;
            result = result + this.digits[this.digits.length - 2] % 10000 % 10;
            result = result + "000";
        }

        return result;
    }
}
