/*
 * Supplies the JVM default locale's language and country, replacing the base class's null answers.
 */
import java.util.Locale;

// Version supplying the default locale:
class fisjdk11 extends fisjdk10
{private Locale clientLocale;

 public fisjdk11()
  {
   // Read once here, so later default-locale changes go unseen.
   clientLocale=Locale.getDefault();
  }

 public String getLanguage()
 {return(clientLocale.getLanguage());}
 
 public String getCountry()
 {return(clientLocale.getCountry());}
}
