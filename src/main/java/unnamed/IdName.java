/*
 * Pairs an integer id with a name and offers linear lookups over an array of such pairs by either
 * key.
 */
package unnamed;

/**
 * ID和名称的配对
 */
public final class IdName
{
// VARIABLES
	
    public int id = 0;
    public String name = null;
    
// CONSTRUCTORS
    
    public IdName(int id, String name)
    {
        this.id = id;
        this.name = name;
    }
    
// QUERIES

    public static IdName findById(IdName[] entries, int id)
    {
        if (entries == null)
            return null;
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i] != null && entries[i].id == id)
                return entries[i];
        }
        return null;
    }
    
    public static IdName findByName(IdName[] entries, String name)
    {
        if (entries == null || name == null)
            return null;
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i] != null && entries[i].name.equals(name))
                return entries[i];
        }
        return null;
    }
}
