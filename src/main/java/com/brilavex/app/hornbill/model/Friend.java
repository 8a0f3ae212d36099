/*
 * Holds a friend's name and address, and can reduce the address to its digits for use as a phone
 * number.
 */
package com.brilavex.app.hornbill.model;

public class Friend
{
    public String name;
    public String address;

    public Friend(String name, String address)
    {
        this.name = name;
        this.address = address;
    }
    
    /**
     * Returns null for a null address. Otherwise it keeps only the characters 0 to 9, so tel:12-34
     * becomes 1234 and an address with no digits becomes an empty string.
     */
    public String getAddressAsPhoneNumber()
    {
        if (address == null)
        {
            return null;
        }
        else
        {
            StringBuffer number = new StringBuffer();
            for (int i = 0; i < address.length(); i++)
            {
                char c = address.charAt(i);

                // keep only the digits of the address
                if(!(c < '0' || c > '9'))
                {
                    number.append(c);
                }
            }
            return number.toString();            
        }
    }
}
