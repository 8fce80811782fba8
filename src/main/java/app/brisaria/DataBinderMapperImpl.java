/*
 * Maps this module's eight data binding layouts to their binding classes and back. A layout
 * resource id is first turned into a private code from 1 to 8 through INTERNAL_LAYOUT_ID_LOOKUP.
 * getDataBinder then checks the root view's tag against the expected "layout/<name>_0" string
 * before it constructs the matching binding. getLayoutId turns such a tag back into a resource id,
 * and convertBrIdToString turns a BR id into its property name. collectDependencies supplies
 * mappers from two other modules for layouts and ids not handled here, and all lookup tables are
 * filled once in static initializers and only read afterwards.
 */
package app.brisaria;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.brisaria.databinding.CardUploadSequenceItemBindingImpl;
import app.brisaria.databinding.CardUploadSequencesItemBindingImpl;
import app.brisaria.databinding.DialogUploadInProgressBindingImpl;
import app.brisaria.databinding.FragmentPhotoReviewBindingImpl;
import app.brisaria.databinding.MarketplaceFragmentBindingImpl;
import app.brisaria.databinding.MarketplaceProjectItemBindingImpl;
import app.brisaria.databinding.UploadSequenceFragmentBindingImpl;
import app.brisaria.databinding.UploadSequencesListFragmentBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Codes run from 1 to 8 with no zero, because SparseIntArray.get returns 0 for a missing key and
   * getDataBinder treats 0 as a layout outside this module.
   */
  private static final int LAYOUT_CARDUPLOADSEQUENCEITEM = 1;
  
  private static final int LAYOUT_CARDUPLOADSEQUENCESITEM = 2;
  
  private static final int LAYOUT_DIALOGUPLOADINPROGRESS = 3;
  
  private static final int LAYOUT_FRAGMENTPHOTOREVIEW = 4;
  
  private static final int LAYOUT_MARKETPLACEFRAGMENT = 5;
  
  private static final int LAYOUT_MARKETPLACEPROJECTITEM = 6;
  
  private static final int LAYOUT_UPLOADSEQUENCEFRAGMENT = 7;
  
  private static final int LAYOUT_UPLOADSEQUENCESLISTFRAGMENT = 8;
  
  /**
   * Keyed by resource id from R.layout and valued by the LAYOUT_ codes; it is sized for the eight
   * entries put below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);
  
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.card_upload_sequence_item, LAYOUT_CARDUPLOADSEQUENCEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.card_upload_sequences_item, LAYOUT_CARDUPLOADSEQUENCESITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_upload_in_progress, LAYOUT_DIALOGUPLOADINPROGRESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_photo_review, LAYOUT_FRAGMENTPHOTOREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.marketplace_fragment, LAYOUT_MARKETPLACEFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.marketplace_project_item, LAYOUT_MARKETPLACEPROJECTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.upload_sequence_fragment, LAYOUT_UPLOADSEQUENCEFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.upload_sequences_list_fragment, LAYOUT_UPLOADSEQUENCESLISTFRAGMENT);
  }
  
  /**
   * Builds the binding for a single inflated root view. For example, a view inflated from
   * marketplace_fragment with tag "layout/marketplace_fragment_0" maps to code 5 and yields a
   * MarketplaceFragmentBindingImpl, while the same view with any other tag throws
   * IllegalArgumentException.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // An id not registered here falls through to the final return null, so another mapper can
    // handle it.
    if (localizedLayoutId > 0) {
      Object tag = view.getTag();
      // A known layout whose root has no tag cannot be matched, so this throws rather than
      // returning null.
      if (tag == null)
        throw new RuntimeException("view must have a tag"); 
      switch (localizedLayoutId) {
        default:
          return null;
        case LAYOUT_UPLOADSEQUENCESLISTFRAGMENT:
          // Calling equals on the constant accepts a tag of any type: a tag that is not an equal
          // String fails the match and reaches the throw below.
          if ("layout/upload_sequences_list_fragment_0".equals(tag))
            return new UploadSequencesListFragmentBindingImpl(component, view); 
          throw new IllegalArgumentException("The tag for upload_sequences_list_fragment is invalid. Received: " + tag);
        case LAYOUT_UPLOADSEQUENCEFRAGMENT:
          if ("layout/upload_sequence_fragment_0".equals(tag))
            return new UploadSequenceFragmentBindingImpl(component, view); 
          throw new IllegalArgumentException("The tag for upload_sequence_fragment is invalid. Received: " + tag);
        case LAYOUT_MARKETPLACEPROJECTITEM:
          if ("layout/marketplace_project_item_0".equals(tag))
            return new MarketplaceProjectItemBindingImpl(component, view); 
          throw new IllegalArgumentException("The tag for marketplace_project_item is invalid. Received: " + tag);
        case LAYOUT_MARKETPLACEFRAGMENT:
          if ("layout/marketplace_fragment_0".equals(tag))
            return new MarketplaceFragmentBindingImpl(component, view); 
          throw new IllegalArgumentException("The tag for marketplace_fragment is invalid. Received: " + tag);
        case LAYOUT_FRAGMENTPHOTOREVIEW:
          if ("layout/fragment_photo_review_0".equals(tag))
            return new FragmentPhotoReviewBindingImpl(component, view); 
          throw new IllegalArgumentException("The tag for fragment_photo_review is invalid. Received: " + tag);
        case LAYOUT_DIALOGUPLOADINPROGRESS:
          if ("layout/dialog_upload_in_progress_0".equals(tag))
            return new DialogUploadInProgressBindingImpl(component, view); 
          throw new IllegalArgumentException("The tag for dialog_upload_in_progress is invalid. Received: " + tag);
        case LAYOUT_CARDUPLOADSEQUENCESITEM:
          if ("layout/card_upload_sequences_item_0".equals(tag))
            return new CardUploadSequencesItemBindingImpl(component, view); 
          throw new IllegalArgumentException("The tag for card_upload_sequences_item is invalid. Received: " + tag);
        // The card_upload_sequence_item code leaves the switch and is checked after it.
        case LAYOUT_CARDUPLOADSEQUENCEITEM:
          break;
      } 
      // Only code 1 reaches this point, since every other case returns or throws inside the
      // switch.
      if ("layout/card_upload_sequence_item_0".equals(tag))
        return new CardUploadSequenceItemBindingImpl(component, view); 
      throw new IllegalArgumentException("The tag for card_upload_sequence_item is invalid. Received: " + tag);
    } 
    return null;
  }
  
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array skips the lookup, so views[0] is read only when it exists; as in the
    // single-view overload, a known layout whose first view lacks a tag throws.
    if (views != null && views.length != 0) {
      int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
      if (localizedLayoutId > 0)
        if (views[0].getTag() == null)
          throw new RuntimeException("view must have a tag");  
    } 
    return null;
  }
  
  /**
   * Reverses the tag check: "layout/fragment_photo_review_0" yields
   * R.layout.fragment_photo_review, while a null or unregistered tag yields 0.
   */
  public int getLayoutId(String tag) {
    int i = 0;
    if (tag == null)
      return 0; 
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    if (tmpVal != null)
      i = tmpVal.intValue(); 
    return i;
  }
  
  /**
   * Returns the property name for a BR id, so 4 gives "project"; SparseArray.get returns null for
   * ids outside 0 to 10.
   */
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }
  
  /**
   * Returns a new list on each call, holding the base adapters mapper and the sdk package's
   * mapper, so layouts and ids absent from these tables can be resolved by them.
   */
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.brisaria.sdk.DataBinderMapperImpl());
    return result;
  }
  
  /**
   * Holder class: its table is built by the static initializer on first access, not when the outer
   * mapper class loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(11);
    
    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "deleteImageListener");
      sKeys.put(2, "imageClickListener");
      sKeys.put(3, "mapInteractionListener");
      sKeys.put(4, "project");
      sKeys.put(5, "sequence");
      sKeys.put(6, "sequenceClickListener");
      sKeys.put(7, "sequenceImage");
      sKeys.put(8, "uploadCanceledListener");
      sKeys.put(9, "uploadListener");
      sKeys.put(10, "uploadSequenceListener");
    }
  }
  
  /**
   * Inverse of INTERNAL_LAYOUT_ID_LOOKUP, keyed by tag string; its keys must match the strings
   * getDataBinder compares against.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);
    
    static {
      sKeys.put("layout/card_upload_sequence_item_0", Integer.valueOf(R.layout.card_upload_sequence_item));
      sKeys.put("layout/card_upload_sequences_item_0", Integer.valueOf(R.layout.card_upload_sequences_item));
      sKeys.put("layout/dialog_upload_in_progress_0", Integer.valueOf(R.layout.dialog_upload_in_progress));
      sKeys.put("layout/fragment_photo_review_0", Integer.valueOf(R.layout.fragment_photo_review));
      sKeys.put("layout/marketplace_fragment_0", Integer.valueOf(R.layout.marketplace_fragment));
      sKeys.put("layout/marketplace_project_item_0", Integer.valueOf(R.layout.marketplace_project_item));
      sKeys.put("layout/upload_sequence_fragment_0", Integer.valueOf(R.layout.upload_sequence_fragment));
      sKeys.put("layout/upload_sequences_list_fragment_0", Integer.valueOf(R.layout.upload_sequences_list_fragment));
    }
  }
}
