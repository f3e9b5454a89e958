// Class used as db list for a given param:
final class IndexParamDb
{IndexParamDb() {}

  // Db url:
  String URLNoExt; // database url (no extension; usually .his)

  /**
   * Null unless set by code outside this class; getDescription returns it as is.
   */
  String Description;

  // Should database be enabled by default (Selected=true),
  // or not (Selected=false) (see 'boolean CleanAndAddDb' for further details).
  boolean Selected=true;
  
  // Database may use a different base URL, in
  // which case it is stored here:
  String BaseUrl0; // BaseUrl when db entered in index via db@BaseUrl
}
