// Base version supplying no locale:
class fisjdk10
{
 /**
  * Null tells callers that no client locale is known.
  */
 public String getLanguage() {return(null);}
 public String getCountry()  {return(null);}
}
