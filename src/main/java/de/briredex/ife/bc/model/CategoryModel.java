package de.briredex.ife.bc.model;

/**
 * count is the number of genres, categories or tags of this type.
 */
public class CategoryModel {

    public String type;                     // type of the category
    public int count = 0;                   // count of genres/categories/tags
    public int position = 0;                // position in the list

    // constructor
    public CategoryModel(String _type, int _count, int _position)
    {
        type = _type;
        count = _count;
        position = _position;
    }

}
