import com.sydaren.find.SearchDb;
import com.sydaren.find.VirtualDbFile;
import com.sydaren.lang.Language;
import com.sydaren.util.PHDStringTokenizer;
import com.sydaren.util.PHDUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Vector;

final class IndexParam
{IndexParam() {}

 boolean Available=true;

 String dbspec; // "@NextUrl" or 'databases separated by ";"'
 String dbSetDescription; // description for dbset, if given in index file
 boolean listDbDescrs=true; // whether db descriptions are listed
 Vector dbs; // vector of IndexParamDb's

 int TotalPageCount;
 int TotalWordCount;
 String LocaleLanguage;
 String LocaleCountry;

 // Extract index details of given number from the "index<n>" parameter.
 // Should be in form:
 //  "dbspec, Locale"
 // where 'Locale' starts with a 2 letter language code, and anything after
 // it is taken as the country code; if no locale is given, 'en' is assumed.
 // 'dbspec' is either "@NextUrl" which reads the databases from the file
 // at URL NextUrl, or else a list of the form "DbSpec1 ;DbSpec2 ;..." where
 // each DbSpec is of form:
 //  "DatabaseUrlNoExt @OptionalAltRelBaseUrl@Disable"
 // where only the DatabaseUrlNoExt is compulsory. AltRelBaseUrl is a
 // relative or absolute base URL used instead of the .his file's location,
 // and Disable is "false" when the database is not selected by default.
 // N.B. throws NoSuchElementException when the parameter is not found.
 static final IndexParam getIndexParameter(fisCD cd, int paramno)
 throws NoSuchElementException
 {String dbspec=PHDUtils.getCStringParameter(cd,"index"+paramno,null);
  // A missing parameter throws, which ends the scan in LoadIndexParameters; a present but blank
  // one returns null and the scan continues.
  if (dbspec==null)
  {throw new NoSuchElementException();}
  dbspec=dbspec.trim();
  if (dbspec.length()==0)
  {return null;}

  // Create param to be built up:
  IndexParam indexParam=new IndexParam();
  if (indexParam==null)
  {return null;}

  // Tokenise input string into dbspec and locale:
  PHDStringTokenizer tok=new PHDStringTokenizer(dbspec,",",true);
  // Get database spec:
  indexParam.dbspec=tok.nextToken();
  if (indexParam.dbspec==null)
  {return null;}

  // Determine locale:
  String locale=getNextIndexToken(tok);

  if (locale==null || locale.length()<2)
  // locale was not included (or too short to name a language); assume English in any country:
  {indexParam.LocaleLanguage="en";
   indexParam.LocaleCountry="";}
  else
  // Get lower case language code and upper case country code:
  {indexParam.LocaleLanguage=locale.substring(0,2).toLowerCase();
   indexParam.LocaleCountry=locale.substring(2).toUpperCase();}

  // Create db vector:
  indexParam.dbs=new Vector();
  if (indexParam.dbs==null)
  {return null;}

  // If first char is @, then nextUrl to load databases from:
  if (indexParam.dbspec.startsWith("@"))
  {InputStream nextus=null;
   try
   {// Open stream to url:
    // The "@" is stripped and the rest is resolved against the document base, so a relative
    // NextUrl is relative to the page.
    nextus=(new URL(cd.DocumentBase,indexParam.dbspec.substring(1))).openStream();
    DataInputStream nextdis=new DataInputStream(nextus);
    // File layout: the first string is the set description (empty keeps none), the second is the
    // listDbDescrs flag, and each later non-blank string is one db spec.
    String param=VirtualDbFile.ReadString(nextdis,true);
    // Read param values.
    // If param is found, set DbSetDescription:
    if (param!=null)
    {if (param.length()>0)
     {indexParam.dbSetDescription=param;}
    
     // Get listDbDescrs:
     param=VirtualDbFile.ReadString(nextdis,true);
     if (param!=null)
     {if (param.toLowerCase().equals("false"))
      {indexParam.listDbDescrs=false;}
     
      // Add dbs:
      try
      {for(;;)
       {param=VirtualDbFile.ReadString(nextdis,true);
	// A null string or an EOFException ends the db list normally.
	if (param==null)
	{break;}
	param=param.trim();
	if (param.length()>0)
	{if (!indexParam.CleanAndAddDb(param))
	 {return null;}}
       }
      }
      catch(EOFException ex)
      {}
     }
    }
    // Any exception, or a db spec rejected by CleanAndAddDb, makes the whole parameter null.
    nextus.close();
    return indexParam;
   }
   catch(Exception ex)
   {
    // Any failure to open or read NextUrl yields null, so this index is skipped rather than ending
    // the scan.
    return null;
   }
   finally
   {try {if (nextus!=null) nextus.close();} catch(Exception ex) {}}
  }
  else
  {tok=new PHDStringTokenizer(indexParam.dbspec,";",true);
   if (tok==null)
   {return null;}
   // One empty or unusable entry, such as a doubled ";", rejects the whole parameter.
   while (tok.hasMoreTokens())
   {if (!indexParam.CleanAndAddDb(tok.nextToken()))
    {return null;}}
   return indexParam;
  }
 }

 // Get description, either previously set from @NextUrl and
 // stored in DbSetDescription, or derived from
 // number of databases being searched, or else the description
 // of the single database:
 String getDescription(fisCD cd)
 {if (dbSetDescription!=null)
  {return dbSetDescription;}
  int dbcount=dbs.size();
  // Example: three dbs give "3 <localised word>: <dbspec>"; so does an empty list, with 0.
  if (dbcount!=1) // summary
  {return ""+dbcount+" "+cd.Lang(Language.L_DATABASES)+": "+dbspec;}
  else
  // Provide description from first IndexParamDb:
  {return ((IndexParamDb)dbs.elementAt(0)).Description;}
 }

 // Get next token, stripping off whitespace
 private static final String getNextIndexToken(PHDStringTokenizer tok)
 {// Return null if no more tokens:
  if (!tok.hasMoreTokens())
  {return null;}
  // Get next token:
  String locale=tok.nextToken();
  // Return null if token is empty:
  if (locale.length()==0)
  {return null;}
  // Strip off any whitespace:
  return locale.trim();
 }

 // Add Db (remove .his, set BaseUrl0, set Selected):
 boolean CleanAndAddDb(String db)
 {PHDStringTokenizer tok1=new PHDStringTokenizer(db,"@",true);
  if (tok1==null)
  {return false;}
  if (!tok1.hasMoreTokens())
  {return false;}
  db=tok1.nextToken();
  if (db==null)
  {return false;}
  db=db.trim();
  String dbaltbase=null;
  boolean dbsel=true; // default is selected
  if (tok1.hasMoreTokens())
  {dbaltbase=tok1.nextToken();
   // only "false" deselects; anything else keeps it selected
   if (tok1.hasMoreTokens() && tok1.nextToken().toLowerCase().equals("false"))
   {dbsel=false;}
  }

  int dblen=db.length();
  if (dblen==0)
  {return false;}
  
  // Only a trailing ".his" is removed; "x.his" becomes "x", but ".his" alone (length 4) is kept.
  if (dblen>4)
  {if (db.substring(dblen-4).equals(".his"))
   {db=db.substring(0,dblen-4);}
  }
  String BaseUrl0="";
  // Set base URL path:
  int sl=db.lastIndexOf('/');
  // Example: "dir/sub/db" gives BaseUrl0 "dir/sub/", and a bare "db" gives "".
  if (sl!=-1)
  {BaseUrl0=db.substring(0,sl+1);}
  // Override with alternate base URL if exists:
  if (dbaltbase!=null)
  {// If dbaltbase is already absolute, then override any base URL:
   // Example: "dir/db@img/" gives BaseUrl0 "dir/img/", while an absolute alternate base replaces
   // the path entirely.
   if (SearchDb.isAbsoluteURL(dbaltbase))
   {BaseUrl0=dbaltbase;}
   else
   // Append relative altbase url to base URL:
   {BaseUrl0=BaseUrl0+dbaltbase;}
  }
  
  // Create IndexParamDb for dbs:
  IndexParamDb nextdb=new IndexParamDb();
  if (nextdb==null)
  {return false;}
  nextdb.URLNoExt=db;
  // An empty base leaves BaseUrl0 null rather than "".
  if (BaseUrl0.length()>0)
  {nextdb.BaseUrl0=BaseUrl0;}
  nextdb.Selected=dbsel;
  // Store in vector:
  dbs.addElement(nextdb);
  return true;
 }

 // Load all index parameters "index1", "index2", ... in turn until one
 // is not found; each is added to vector cd.IndexParams.
 // Returns the param best matching the given locale, else the first
 // param, or null if none was found.
 static final IndexParam LoadIndexParameters(
  fisCD cd,
  String lang,
  String country)
 {// Parameter number:
  int paramno=1;
  // Locale matched so far?
  boolean matchedLocale=false;
  // language to use:
  IndexParam indexParam=null;
  
  // Determine whether we have a country code:
  boolean doCountry=(country.length()>0);
  
  // Startup vector:
  cd.IndexParams=new Vector();
  if (cd.IndexParams==null)
  {return null;}
  
  try
  {IndexParam newParam=null;
   // No upper bound: the loop only ends when a parameter number is not found.
   for(;;paramno++)
   {newParam=getIndexParameter(cd,paramno);
    // If found, store in vector:
    if (newParam!=null)
    {cd.IndexParams.addElement(newParam);
     // If this locale not already matched, then mark if matched
     // now:
     if (!matchedLocale)
     {// Have we a matching language?
      // The first exact match wins, and a language-only match is kept only until an exact match
      // replaces it.
      if (lang.equals(newParam.LocaleLanguage))
      {if (doCountry && country.equals(newParam.LocaleCountry))
       // Have an exact locale match:
       {indexParam=newParam;
        matchedLocale=true;}
       else
       if (!doCountry && newParam.LocaleCountry.length()==0)
       // Have an exact language match (only when no country supplied):
       {indexParam=newParam;
        matchedLocale=true;}
       else
       // Have language match but no locale so far - so just assume it's OK:
       if (indexParam==null)
       {indexParam=newParam;}
      }
     }
    }
   }
  }
  catch(NoSuchElementException ex)
  {if (cd.IndexParams.size()==0)
   {return null;}
   // Prefer the locale match; otherwise fall back to the first parameter loaded.
   if (indexParam!=null)
   {return indexParam;}
   else
   // Return first param regardless of locale:
   {return (IndexParam)cd.IndexParams.elementAt(0);}
  }
 }
}
