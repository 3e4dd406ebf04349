/*
 * Collects fields of a MARC-style record, one string per field. Each setter appends rather than
 * replaces, so text arriving in several chunks builds up the whole value. clear must run before
 * the first setter, because the fields start null and appending to null yields text beginning with
 * "null".
 */
package siva;

public class MarcRecord
{
    public String leader;
    public String control001;
    public String control008;
    public String datafield035;
    public String datafield079;
    public String datafield773;

    public void clear()
    {
        leader     = "";
        control001 = "";
        control008 = "";
        datafield035 = "";
        datafield079 = "";
        datafield773 = "";
    }


    public void setLeader(String s)
    {
        leader += s;
    }



    public void setControl001(String s)
    {
        control001 += s;
    }



    public void setControl008(String s)
    {
        control008 += s;
    }



    public void setDatafield035(String s)
    {
        datafield035 += s;
    }



    public void setDatafield079(String s)
    {
        datafield079 += s;
    }


    public void setDatafield773(String s)
    {
        datafield773 += s;
    }


    /**
     * Drops the first five characters when the value is longer than five, then left-pads to four
     * digits, e.g. "abcde12" becomes "12" and then "0012", and an empty value becomes "0000". The
     * result is stored back, so a value of eleven or more characters is cut again on the next
     * call.
     */
    public String getDatafield773()
    {
        if (datafield773.length() > 5)
        {
            datafield773 = datafield773.substring(5);
        }
        // pad with leading zeros to four digits
        if (datafield773.length() < 4)
        {
            datafield773 = "0000".substring(0, 4 - datafield773.length()) + datafield773;
        }

        return datafield773;
    } // end of public String getDatafield773()


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("leader: %s\n", leader));
        sb.append(String.format("control001: %s\n", control001));
        sb.append(String.format("control008: %s\n", control008));
        sb.append(String.format("datafield035: %s\n", datafield035));
        sb.append(String.format("datafield079: %s\n", datafield079));
        sb.append(String.format("datafield773: %s\n", datafield773));

        return sb.toString();
    }
}
