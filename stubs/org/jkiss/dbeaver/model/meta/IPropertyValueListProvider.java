// Stand-in for the host platform (not part of this plug-in): the choices of a property.
package org.jkiss.dbeaver.model.meta;

public interface IPropertyValueListProvider<OBJECT_TYPE> {

    boolean allowCustomValue();

    Object[] getPossibleValues(OBJECT_TYPE object);
}
