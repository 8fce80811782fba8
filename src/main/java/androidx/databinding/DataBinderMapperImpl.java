package androidx.databinding;

/**
 * The root mapper that DataBindingUtil instantiates by this name: it merges the app's mapper,
 * which brings in the libraries' and the SDK's.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new app.brisaria.DataBinderMapperImpl());
  }
}
