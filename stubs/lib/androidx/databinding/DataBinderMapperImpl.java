/*
 * What data binding's compiler generates for the app (stubs/lib, as the app's build has no such
 * compiler): the mapper that DataBindingUtil asks, merging the app's mapper
 * (com.obtafen.epda2.DataBinderMapperImpl) and the mappers it depends on.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.obtafen.epda2.DataBinderMapperImpl());
    }
}
