/*
 * Checks and, on request, rewrites the database program AppHFMQLInfo.rul, a sectioned list of
 * "-upgrade.mql" lines. mxMain reads the flags and runs repair3DSpace on a new RepairInfoRul. That
 * method checks its preconditions, exports the current program to disk and records which of its
 * upgrade lines have a matching downgrade program in the database. It then builds a reference file
 * from every *_HF.xml family for the installed fix version, following prerequisites recursively.
 * If a reference line's downgrade program exists but the line is missing from the exported file,
 * it writes an "_toinsert" file, and imports it only in commit mode. The instance fields collect
 * state across these steps, so each run needs a fresh RepairInfoRul.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FixAppHFMQLInfoRul_3DSpace_mxJPO
{
	
  /**
   * Raised for failed preconditions, unsupported versions and file problems; the constructors only
   * forward a message, a cause, or both to Exception.
   */
  static class RepairInfoRulException extends Exception {

    private static final long serialVersionUID = 1L;

    private RepairInfoRulException(String message) {
      super(message);
    }

    private RepairInfoRulException(Exception e) {
      super(e);
    }

    private RepairInfoRulException(String message, Exception e) {
      super(message, e);
    }
  }

  private static class RepairInfoRul {

    /**
     * Name of the database program that is exported, compared and, in commit mode, replaced.
     */
    final static String APPHFMQLINFORUL = "AppHFMQLInfo.rul";
    /**
     * repair3DSpace stops with an error unless a family file with exactly this name is listed in
     * the MQLFamilies folder.
     */
    final static String SPACE_MQLFAMILY_REFERENCE = "VPLMCentralCore_HF.xml";
    static private boolean debug = false;

    /**
     * Absolute paths of family HF files already visited. Prerequisites reached by several routes,
     * or in a cycle, are parsed only once.
     */
    private HashSet<String> _alreadyTreatedFamiliesHashSet = new HashSet<String>();
    /**
     * Maps a fix number to the MQL base names gathered from every HF family. When two families
     * declare the same fix number, their names merge into one list in visiting order.
     */
    private Map<Integer, List<String>> _fixNumMqlFileHashMap = new HashMap<Integer, List<String>>();
    /**
     * Selects the per-family hot-fix descriptors by their "_HF.xml" suffix.
     */
    static FilenameFilter fileNameFilter = new FilenameFilter() {
      public boolean accept(File dir, String name) {
         return name.endsWith("_HF.xml");
      }
    };

    /**
     * Filled from the exported rule file: section fix number mapped to the upgrade lines whose
     * downgrade program exists. As a TreeMap it is replayed in ascending fix order during
     * completion.
     */
    private TreeMap<Integer, List<String>> currentMapInDB = new TreeMap<Integer, List<String>>();
    /**
     * Upgrade lines already copied from the reference file into the "_toinsert" file, so the
     * completion pass does not write them a second time.
     */
    private HashSet<String> spacelist_RTV = new HashSet<String>();
    /**
     * Holds the same lines as currentMapInDB, without sections, for quick membership tests in step
     * 5.
     */
    private HashSet<String> mqllist_InDB = new HashSet<String>();

    private static final String START_BRACKET = "[";
    private static final String END_BRACKET = "]";
    private static final String STR_UPGRADE_MQL = "-upgrade.mql";
    private static final String STR_DOWNGRADE_MQL = "-downgrade.mql";
    private static final String STR_HF = ".HF";
    private static final String NEWLINE = "\n";
    /**
     * Matches a section header such as "[420.HF3]": group 1 is "420" and group 2 is "3". A bare
     * header like "[420]" does not match, because ".HF" and digits are required.
     */
    private static final Pattern RULEFILE_SECTION_PATTERN = Pattern.compile("^\\" + START_BRACKET + "(\\w+)\\" + STR_HF + "(\\d+)\\" + END_BRACKET + "$");

    /* Get installed EVP version */
    private String getVPMVersionInDB(Context context) throws MatrixException {
      // Runs a parameterised MQL print of one property value on a program and returns the raw dump
      // text, for example "R420.HF5".
      return MQLCommand.exec(context, "print prog  $1 select $2 dump", new String[] {
          "eServiceSystemInformation.tcl",
          "property[appVersionENOVIA VPM Multi-discipline Collaboration Platform].value"
          });
    }

    /* Get installed EVP GA version */
    private String getVPMGAVersionInDB(Context context) throws MatrixException {
      // Cuts the version at its hot-fix suffix, so "R420.HF5" gives "R420". A version without
      // ".HF" is returned unchanged.
      String vpmVersion = getVPMVersionInDB(context);
      String verGA; 

      if (vpmVersion.contains(STR_HF)) {
        verGA = vpmVersion.split(STR_HF)[0];
      }
      else {
        verGA = vpmVersion;
      }

      return verGA;
    }

    /* Get 3DSpace external version  */
    String getExternalGAVersion(String verGA) throws RepairInfoRulException
    {
      // Only the five listed internal versions are accepted. Any other value throws, which stops
      // repair3DSpace before any file is written.
      String verExt;

      switch (verGA) {
        case "R417":
        verExt =  "V6R2015x";
        break;
        case "R418":
        verExt =  "V6R2016x";
        break;
        case "R419":
        verExt =  "V6R2017x";
        break;
        case "R420":
        verExt =  "V6R2018x";
        break;
        case "R421":
        verExt =  "V6R2019x";
        break;
        default:
        throw new RepairInfoRulException("Invalid or unsupported version " + verGA);
      }

      return verExt;
    }


    int getVersionAsInteger(String verGA) throws RepairInfoRulException
    {
      // "R420" gives 420. That number heads the generated sections and must equal the version
      // attribute of an HF family for its fixes to be collected.
      int verInt;

      switch (verGA) {
        case "R417":
        verInt =  417;
        break;
        case "R418":
        verInt =  418;
        break;
        case "R419":
        verInt =  419;
        break;
        case "R420":
        verInt =  420;
        break;
        case "R421":
        verInt =  421;
        break;
        default:
        throw new RepairInfoRulException("Invalid or unsupported version " + verGA);
      }

      return verInt;
    }

    /* Detect if HF environment */
    private boolean isHFStamped(Context context) throws MatrixException {
      // A version counts as hot-fix stamped only when it contains ".HF"; repair3DSpace refuses to
      // run otherwise.
      String vpmVersion = getVPMVersionInDB(context);
      return vpmVersion.contains(STR_HF);
    }


    private String getOS(Context context) throws MatrixException {
      // The output has the form NAME=value. This returns the trimmed piece after the first "=" and
      // before any second one.
      return MQLCommand.exec(context, "print system $1 $2", new String[] {"inivar", "MX_ARCH"}).split("=")[1].trim();
    }

    private String getMatrixInstall(Context context) throws MatrixException {
      // Read the same way as MX_ARCH.
      String matrixInstall = MQLCommand.exec(context, "print system $1 $2", new String[] {"inivar", "MATRIXINSTALL"}).split("=")[1].trim();
      // Remove trailing file separator
      if (matrixInstall.endsWith(File.separator)) {
        // Dropping one trailing separator keeps the paths built later from containing a doubled
        // separator.
        matrixInstall = matrixInstall.substring(0, matrixInstall.length() - 1);
      }
      return matrixInstall;
    }

    /**
     * Builds <MATRIXINSTALL>/<MX_ARCH>/reffiles/MQLFamilies from two system variables.
     */
    private String get3DSpaceMQLFamiliesPath(Context context) throws MatrixException {
      StringBuffer sbSpaceRef = new StringBuffer();
      sbSpaceRef.append(getMatrixInstall(context));
      sbSpaceRef.append(File.separator).append(getOS(context));
      sbSpaceRef.append(File.separator).append("reffiles");
      sbSpaceRef.append(File.separator).append("MQLFamilies");
      return sbSpaceRef.toString();
    }

    private void extractAppHFMQLInfoRul(Context context, String rulFilePath) throws Exception
    {
      File appHFMQLInfoRulFile = new File(rulFilePath);
      // The local file is removed first. The "output" clause of the print then writes the program
      // code to rulFilePath.
      deleteFileIfExists(appHFMQLInfoRulFile);
      String mqlCommand = "print program $1 select $2 $3 $4 $5";
      MQLCommand.exec(context, mqlCommand, 
                      new String[] {APPHFMQLINFORUL,
                                    "code",
                                    "dump",
                                    "output",
                                     rulFilePath });
    }

    private void importAppHFMQLInfoRul(Context context, File fileToImport) throws Exception
    {
      // Fails with a clear message before MQL is called with a missing file.
      if (!fileToImport.exists()) {
        throw new RepairInfoRulException("ERROR: " + fileToImport + " doesn't exist");
      }

      // Replaces the program's code with the content of the given file.
      MQLCommand.exec(context, "mod program $1 file $2", new String[] {APPHFMQLINFORUL, fileToImport.getAbsolutePath()});
    }




    private boolean programExists(Context context, String prgFileName) throws MatrixException {
      // Lists the program by name. Empty output is read as "no such program", and the repair logic
      // relies on this test throughout.
      String programList = MQLCommand.exec(context, "list program $1 select $2 dump", new String[] {prgFileName, "name"});

      return !programList.isEmpty();
    }

    private void deleteFileIfExists(File file) throws IOException {
      // On AccessDeniedException the file is made writable for its owner and deletion is tried
      // once more. A second failure propagates as IOException.
      try {
        Files.deleteIfExists(file.toPath());
      } catch (AccessDeniedException e) {
        if (file.exists()) {
          file.setWritable(true, true);
        }
        Files.deleteIfExists(file.toPath());
      }
    }


    /**
    *  Find prereqs families and build persistent HashMap of Fix num and Mql file
    * @param fileFamilyHF
    * @param Fixversion
    * @throws ParserConfigurationException
    * @throws SAXException
    * @throws IOException
    * @throws XPathExpressionException
    */
    private void treatMQLFamilyHFFile(File fileFamilyHF, int Fixversion) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException
    {
        // Works depth first: prerequisites are handled before this family's own fixes, so their
        // MQL names come first in each shared fix list.
        String fullPath = fileFamilyHF.getAbsolutePath();

        if (debug == true) {
          System.out.println("Treating " + fullPath + "...");
        }

        // Don't treat the same family twice
        if (_alreadyTreatedFamiliesHashSet.contains(fullPath)) {
          if (debug == true) {
            System.out.println("  " + fullPath + ": already treated, skipped.");
          }
          return;
        }
        // The path is marked before existence is checked and before recursing, which ends
        // prerequisite cycles and also records missing files.
        _alreadyTreatedFamiliesHashSet.add(fullPath);

        // A missing HF file, often a prerequisite, is skipped quietly instead of failing the run.
        if (!fileFamilyHF.exists()) {
          if (debug == true) {
            System.out.println("  INFO: " + fullPath + " does not exist.");
          }
          return;
        }

        // The GA descriptor is the sibling with "_HF.xml" replaced, for example
        // VPLMCentralCore_HF.xml gives VPLMCentralCore.xml. Its FamilyPrereq entries name other
        // families.
        String fullPathGA = fullPath.replace("_HF.xml", ".xml");

        // Parse GA file
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // There is no existence check here, so a missing GA file makes parse throw and ends the
        // whole repair.
        Document gaDocument = dbfactory.newDocumentBuilder().parse(new File(fullPathGA));
        Element gaRootElement = gaDocument.getDocumentElement();

        XPathFactory xpFactory = XPathFactory.newInstance();
        XPath xpath = xpFactory.newXPath();
        String xpathExpression = "/MQLFamilyGA/Version/FamilyPrereqs/FamilyPrereq";
        NodeList nodeListGA = (NodeList)xpath.evaluate(xpathExpression, gaRootElement,
                XPathConstants.NODESET);
        int length = nodeListGA.getLength();

        for (int i = 0; i < length ; i++) {
          // A prerequisite named "X" is resolved to X_HF.xml in the same folder and treated with
          // the same Fixversion.
          String fileFamilyPreReq = (String)xpath.evaluate("@name",nodeListGA.item(i), XPathConstants.STRING);
          if (debug == true) {
            System.out.println("  Found FamilyPrereq " + fileFamilyPreReq + ", prereq of " + fullPathGA + ".");
          }

          treatMQLFamilyHFFile(new File(fileFamilyHF.getParentFile().getAbsolutePath() + File.separatorChar + fileFamilyPreReq + "_HF.xml"), Fixversion);
        }


        // Parse HF file
        Document document = dbfactory.newDocumentBuilder().parse(fileFamilyHF);
        Element rootElement = document.getDocumentElement();

        xpath = xpFactory.newXPath();
        xpathExpression = "/MQLFamilyHF/@version";
        // Evaluated as a NUMBER. A missing attribute yields NaN, whose intValue is 0, so that
        // family is skipped for any non-zero Fixversion.
        Double version = (Double)xpath.evaluate(xpathExpression, rootElement, XPathConstants.NUMBER);

        // If version of this MQLFamily doesn't match the given version skip it
        if (version.intValue() != Fixversion) {
          return;
        }

        xpathExpression = "/MQLFamilyHF/Fix";
        NodeList nodeListFixes = (NodeList)xpath.evaluate(xpathExpression, rootElement,
                XPathConstants.NODESET);
        length = nodeListFixes.getLength();

        for (int i = 0; i < length; i++) {
          Node nodeFix = nodeListFixes.item(i);
          // The fix number is truncated to an int and becomes the key of _fixNumMqlFileHashMap.
          int fixNum = ((Double)xpath.evaluate("@num", nodeFix, XPathConstants.NUMBER)).intValue();

          if (debug == true) {
            System.out.println("  Found Fix num " + fixNum + " in " + fullPath + ".");
          }

          // Relative path: only the Mql children of this Fix element.
          NodeList mqlList = (NodeList)xpath.evaluate("Mql", nodeFix,
                  XPathConstants.NODESET);

          int mqlListLength = mqlList.getLength();

          for (int j = 0; j < mqlListLength; j++) {
            String mqlFile = (String)xpath.evaluate("@name",mqlList.item(j), XPathConstants.STRING);

            if (debug == true) {
              System.out.println("    Found Mql " + mqlFile + ".");
            }

            // Get-or-create. Names are appended in document order and duplicates are kept.
            List<String> fixList = _fixNumMqlFileHashMap.get(fixNum);
            if (fixList == null) {
              fixList = new ArrayList<String>();
            }

            fixList.add(mqlFile);
            _fixNumMqlFileHashMap.put(fixNum, fixList);
          }
        }
    }



    /**
    * Read .rul file and build Hashmaps
    * @param context
    * @param ruleFile
    * @throws FileNotFoundException
    * @throws IOException
    * @throws MatrixException
    */
    void parseRulFileAndBuildHashMap(Context context, File ruleFile) throws FileNotFoundException, IOException, MatrixException {

      // The message is printed and the exception thrown, so repair3DSpace stops at step 3.
      if (!ruleFile.exists()) {
        System.out.println("ERROR " + ruleFile + " doesn't exist");
        throw new FileNotFoundException(ruleFile + " file doesn't exist");
      }

      try (FileReader fr = new FileReader(ruleFile); BufferedReader br = new BufferedReader(fr)) {

        String line;
        // Upgrade lines that appear before any section header are filed under fix number 1.
        int currentVersion = 1;
        while ((line = br.readLine()) != null) {

          Matcher ruleSectionMatcher = RULEFILE_SECTION_PATTERN.matcher(line);
          if (ruleSectionMatcher.matches() == true) {
            // Only group 2 is kept, so "[420.HF3]" files the following lines under 3 and the GA
            // part of the header is dropped.
            currentVersion = Integer.parseInt(ruleSectionMatcher.group(2));
          }

          // Search for upgrade.mql programs in DB related to HF line in .rul file
          if(line.endsWith(STR_UPGRADE_MQL)) {
            // For example "Foo-upgrade.mql" becomes "Foo-downgrade.mql". The code treats that
            // program's existence as proof the fix is applied.
            String mqlDownGradeProg = line.replaceAll(STR_UPGRADE_MQL, STR_DOWNGRADE_MQL);
            if(programExists(context, mqlDownGradeProg)==true){
              List<String> mqlList = currentMapInDB.get(currentVersion);

              if(null == mqlList) {
                mqlList = new ArrayList<String>();
                currentMapInDB.put(currentVersion, mqlList);
              }

              // Each accepted line goes into both the per-section list and the flat set that step
              // 5 tests against.
              mqlList.add(line);
              mqllist_InDB.add(line);
            } else {
              System.out.println("WARNING mql " + mqlDownGradeProg + " not found in database [parseRulFileAndBuildHashMap]");
            }       	
          }
        }
      }
    }

    /**
    * generate reference upgrade file from the MQL families content
    * @param mqlFamiliesFolder
    * @param upgradeFile
    * @param FixVersion
    * @throws RepairInfoRulException 
    */
    private void generateMQLUpgradeReferenceFile(File mqlFamiliesFolder, File upgradeFile, int FixVersion) throws Exception
    {
      // The folder is checked again because this method can also be called on its own.
      if (!mqlFamiliesFolder.isDirectory()) {
        throw new RepairInfoRulException("ERROR " + mqlFamiliesFolder.getAbsolutePath() + " is not a directory!");
      }

      // Any previous target is kept as "<name>.old"; an older ".old" is removed first so that the
      // rename has a free name.
      File upgradeFileOld = new File(upgradeFile.getAbsolutePath() + ".old");
      // Delete old file if exists	
      try {
        deleteFileIfExists(upgradeFileOld);
      } catch (IOException e1) {
        throw new RepairInfoRulException("ERROR Unable to access or delete file " + upgradeFileOld.getAbsolutePath(), e1);
      }

      try {
        upgradeFile.renameTo(upgradeFileOld);
      } catch (Exception e) {
        throw new RepairInfoRulException("ERROR Unable to rename file " + upgradeFile.getAbsolutePath() + " into " + upgradeFileOld.getAbsolutePath(), e);
      }

      // Retrieve all *_HF.xml files
      File []fileFamiliesHF = mqlFamiliesFolder.listFiles(fileNameFilter);
      // Go through MQLFamily HF
      for (File fileFamilyHF : fileFamiliesHF) {
        // Every family is visited with the same version. Families already reached as prerequisites
        // are skipped by treatMQLFamilyHFFile.
        treatMQLFamilyHFFile(fileFamilyHF, FixVersion);
      }


      // Sort _fixNumMqlFileHashMap by key
      TreeMap<Integer, List<String>> sortedMap = new TreeMap<Integer, List<String>>(_fixNumMqlFileHashMap);
      try(FileWriter fileWriter = new FileWriter(upgradeFile))
      {
        for (Integer fixNum : sortedMap.keySet()) {
          // Each section header is "[<version>.HF<fix>]", followed by one "<name>-upgrade.mql"
          // line per collected MQL name.
          fileWriter.write(START_BRACKET + FixVersion + STR_HF + fixNum + END_BRACKET + NEWLINE);
          for (String mql : sortedMap.get(fixNum)) {
            fileWriter.write(mql + STR_UPGRADE_MQL + NEWLINE);
          }
        }

      } catch(IOException e) {

        throw new RepairInfoRulException("Unable to create file " + upgradeFile.getAbsolutePath(), e);
      }
    }


    /**
    * @throws Exception
    */
    private void repair3DSpace(Context context, boolean commit, boolean verbose) throws MatrixException, Exception
    {
      // Aborts through exceptions at each precondition, except a missing MQLFamilies folder, which
      // only prints a warning and returns.
      System.out.println("Starting repair3DSpace ...");

      if (verbose) {
        System.out.println("commit mode: " + commit);
        System.out.println("EVP version in DB: " + getVPMVersionInDB(context));
      }
      //Step0a : Program AppHFMQLInfo.rul belongs to EVP database
      if (!programExists(context, APPHFMQLINFORUL)) {
        throw new RepairInfoRulException("ERROR AppHFMQLInfo.rul program not found in database");
      }
      //Step0b : is EVP  HF stamped ?
      if (!isHFStamped(context)) {
        throw new RepairInfoRulException("ERROR no Hot Fix version detected (but " + getVPMVersionInDB(context) + ")");
      }
      //Step0c : MQL families folder identified
      File mqlFamiliesFolder = new File(get3DSpaceMQLFamiliesPath(context));
      if(!mqlFamiliesFolder.isDirectory() || !mqlFamiliesFolder.exists()) {
        System.out.println("WARNING " + mqlFamiliesFolder.getAbsolutePath() + " is not a MQLFamilies folder");
        return;
      }

      boolean foundMqlFamiliesHF = false;
      // Retrieve all *_HF.xml files
      File []fileFamiliesHF = mqlFamiliesFolder.listFiles(fileNameFilter);

      // The reference family must be among the HF files listed; otherwise the installation is
      // rejected.
      if (fileFamiliesHF.length > 0) {
        for (File fileFamilyHF : fileFamiliesHF) {
          if (fileFamilyHF.getName().equals(SPACE_MQLFAMILY_REFERENCE)) {
            foundMqlFamiliesHF = true;
            break;
          }
        }
      }
      if (foundMqlFamiliesHF == false) {
        throw new RepairInfoRulException("ERROR no MQL Family " + SPACE_MQLFAMILY_REFERENCE + " found in " + mqlFamiliesFolder.getAbsolutePath());
      }
      if (verbose) {
        System.out.println("Path of MQL Families: " + mqlFamiliesFolder.getAbsolutePath());
      }

      //Step1 :Get internal EVP GA version installed
      String evpGAVersion = getVPMGAVersionInDB(context);
      if (verbose) {
        System.out.println("EVP GA version (internal): " + evpGAVersion);
      }
      int verAsInt = getVersionAsInteger(evpGAVersion);

      //Step2 :Get external EVP GA version installed
      evpGAVersion = getExternalGAVersion(evpGAVersion);
      if (verbose) {
        System.out.println("EVP GA version (external): " + evpGAVersion);
      }
      //Step2 : construct installVPMMultiDisciplineV6R2019x.txt
      String installVPMMultiDiscipline = "installVPMMultiDiscipline" + evpGAVersion + ".txt";
      // The output folder is MATRIXINSTALL/Apps/VPMMultiDiscipline/<external version> and must
      // already exist; nothing is created.
      File installDirectoryAppsPath = new File(getMatrixInstall(context) + File.separator + "Apps" + File.separator + "VPMMultiDiscipline" + File.separator + evpGAVersion);
      if (!installDirectoryAppsPath.isDirectory()) {
        throw new RepairInfoRulException("ERROR output dir doesn't exist: " + installDirectoryAppsPath);
      } else {
        //Step3 : Extract DB program AppHFMQLInfo.rul as AppHFMQLInfo.rul_original in the output dir
        File originalRulFile = new File(installDirectoryAppsPath, APPHFMQLINFORUL + "_original");
        System.out.println("Extracting current " + APPHFMQLINFORUL + " into: " + originalRulFile.getAbsolutePath());

        // Export must come before parsing. Parsing fills currentMapInDB and mqllist_InDB, which
        // steps 5 and 6 read.
        extractAppHFMQLInfoRul(context, originalRulFile.getAbsolutePath());
        parseRulFileAndBuildHashMap(context, originalRulFile);

        //Step4 : Generate 3DSpace ref file installVPMMultiDisciplineV6R2019x.txt
        File installVPMMultiDisciplineAbsolutePath = new File(installDirectoryAppsPath + File.separator + installVPMMultiDiscipline);
        deleteFileIfExists(installVPMMultiDisciplineAbsolutePath);
        // The stale reference file is deleted just before it is regenerated.
        generateMQLUpgradeReferenceFile(mqlFamiliesFolder, installVPMMultiDisciplineAbsolutePath, verAsInt);

        // Generation is judged by the file existing afterwards; if it is absent, the run ends with
        // an error.
        if (installVPMMultiDisciplineAbsolutePath.exists()) {
          System.out.println("file " + installVPMMultiDisciplineAbsolutePath + " successfully generated");

          //Step5 : Check if .rul file fix database
          boolean generateRul = false;
          // A repair is needed only when a reference line has its downgrade program in the
          // database but was not recorded from the exported rule file. Extra lines present only in
          // the exported file never trigger a repair.
          try (FileReader fr = new FileReader(installVPMMultiDisciplineAbsolutePath); BufferedReader br = new BufferedReader(fr)) {

            String line;

            while ((line = br.readLine()) != null) {
              if(line.endsWith(STR_UPGRADE_MQL)){
                String mqlDownGradeProg = line.replaceAll(STR_UPGRADE_MQL, STR_DOWNGRADE_MQL);
                if(programExists(context, mqlDownGradeProg)==true &&  !mqllist_InDB.contains(line)){
                  generateRul=true;
                  System.out.println("WARN mql file: " + line +" detected in database but *not* in " + APPHFMQLINFORUL + " [TO REPAIR]");
                }
              }
            }
          }

          if(generateRul==false){
            System.out.println("========================");
            System.out.println("INFO: nothing to repair");
            System.out.println("========================");
          }else{
            //Step6: Build .rul file with 3DSpace HF first and others after
            File upgradeFileToInsert = new File(installDirectoryAppsPath, APPHFMQLINFORUL + "_toinsert");
            deleteFileIfExists(upgradeFileToInsert);

            if (verbose) {
              System.out.println("Sarting generation of: " + upgradeFileToInsert.getAbsolutePath() + " with 3DSpace content");
            }
            try (FileWriter fileWriter = new FileWriter(upgradeFileToInsert)) {
              // The file opens with a bare "[420]" line. The section pattern does not match it, so
              // parsing this file later would not change the current section.
              String line_versionNum = START_BRACKET + verAsInt + END_BRACKET;
              fileWriter.write(line_versionNum + NEWLINE);
              fileWriter.flush();
              try (FileReader fr = new FileReader(installVPMMultiDisciplineAbsolutePath); BufferedReader br = new BufferedReader(fr)) {
                String line;
                while ((line = br.readLine()) != null) {
                  // Every reference section header is copied, even when none of its lines are
                  // written afterwards.
                  if (RULEFILE_SECTION_PATTERN.matcher(line).matches() == true) {
                    if (verbose) {
                      System.out.println("Adding " +  line + " to " + upgradeFileToInsert.getAbsolutePath());
                    }
                    fileWriter.write(line + NEWLINE);
                    fileWriter.flush();
                  }
                  // Copies the reference lines whose downgrade program exists and records them in
                  // spacelist_RTV, so the completion pass skips them.
                  if(line.endsWith(STR_UPGRADE_MQL)){
                    String mqlDownGradeProg = line.replaceAll(STR_UPGRADE_MQL, STR_DOWNGRADE_MQL);
                    if(programExists(context, mqlDownGradeProg)==true){
                      if (verbose) {
                        System.out.println("Adding " + line + " to " + upgradeFileToInsert.getAbsolutePath());
                      }
                      spacelist_RTV.add(line);
                      fileWriter.write(line + NEWLINE);
                      fileWriter.flush();
                    } else {
                     System.out.println("INFO mql " + mqlDownGradeProg + " not found in database but referenced in a MQLFamily");
                    }
                  }
                }
                // add others medias not in VPMMultidiscipline Space .rul file
                if (verbose) {
                  System.out.println("Sarting completion of: " + upgradeFileToInsert.getAbsolutePath() + " with others medias");
                }
                // Completion: for each fix number from the exported file, in ascending order, it
                // writes lines that were not already copied and whose downgrade program still
                // exists.
                for(Map.Entry<Integer, List<String>> mapentry: currentMapInDB.entrySet())
                {
                  int fixNum=mapentry.getKey();
                  List<String> listmql_fixnum=mapentry.getValue();
                  // The header is rebuilt from the installed version, so a line filed under
                  // "[417.HF3]" in the exported file is written under "[420.HF3]".
                  String version = START_BRACKET + verAsInt + STR_HF + fixNum + END_BRACKET;
                  if( listmql_fixnum.size()>0)
                  {
                    boolean isfirstmedia_added=false; //check if it's first media to add to reapir
                    for(String str_mql_up: listmql_fixnum){
                      if( !spacelist_RTV.contains(str_mql_up)){
                        // check if mql associated to the media exists in DB
                        if(programExists(context, str_mql_up.replaceAll(STR_UPGRADE_MQL, STR_DOWNGRADE_MQL))==true)
                        {
                          // The header is written once, before the first line kept in that
                          // section; a section that keeps no lines gets no header.
                          if(isfirstmedia_added==false){ // write section + media
                            if (verbose) {
                              System.out.println("Adding new line: " +  version);
                            }                                 
                            fileWriter.write(version + NEWLINE);
                          }
                          if (verbose) {
                            System.out.println("Adding new line: " +  str_mql_up);
                          }
                          fileWriter.write(str_mql_up + NEWLINE);
                          isfirstmedia_added=true;
                        }
                      }
                    }
                  }
                }
              }
            }

            //Step7 : Build AppHFMQLInfo.rul according to commit flag
            if (commit) {
              // in case of commit, import .rul file in db
              System.out.println("============");
              System.out.println("COMMIT MODE");
              System.out.println("============");

              System.out.println("Importing " + upgradeFileToInsert.getAbsolutePath() + " ...");
              importAppHFMQLInfoRul(context, upgradeFileToInsert);
              System.out.println("Done !");
            } else {
              // In case of simulation the generated file is not imported
              System.out.println("================");
              System.out.println("SIMULATION MODE");
              System.out.println("================");

              System.out.println(upgradeFileToInsert.getAbsolutePath() + " generated but not imported");
              System.out.println("run again with -commit option to import");
            }
          }
        }else{
          throw new RepairInfoRulException("ERROR during generation of " + installVPMMultiDisciplineAbsolutePath.getAbsolutePath());
        }
      }
    }
  }


  /**
   * Prints the option summary. mxMain calls it for help and for invalid arguments.
   */
  public void usage()
  {
    System.out.println("");
    System.out.println("Usage:");
    System.out.println("    Name");
    System.out.println("        FixAppHFMQLInfoRul_3DSpace");
    System.out.println("");
    System.out.println("    Syntax");
    System.out.println("        FixAppHFMQLInfoRul_3DSpace [-h|-help] [-commit] [-verbose]");
    System.out.println("");
    System.out.println("    Description");
    System.out.println("        This JPO checks the content of program AppHFMQLInfo.rul in database and updates it if necessary");
    System.out.println("");
    System.out.println("    Options");
    System.out.println("        -h | -help : displays this message");
    System.out.println("        -commit : checks and updates AppHFMQLInfo.rul in database");
    System.out.println("        -verbose : executes with traces activated");
    System.out.println("");
    System.out.println("    Rem: if no option provided : checks only");
    System.out.println("");
  }

  /**
   * Takes at most two of -commit, -verbose and -h/-help. Each option only sets a flag, so their
   * order does not matter.
   */
  public void mxMain(Context context, String... args) throws Exception
  {
    try {
      boolean commit = false;
      boolean verbose = false;
      boolean treat = true;
      boolean help = false;
      boolean paramsAreIncorrect = false;

      // More than two arguments prints usage at once. The loop below still runs and can print
      // usage again.
      if (args.length > 2) {
        System.out.println("Invalid parameters");
        usage();
        paramsAreIncorrect = true;
      }

      for (final String arg : args)
      {
        boolean knownArg = false;

        if ("-commit".equals(arg))
        {
          knownArg = true;
          commit = true;
        }

        if ("-verbose".equals(arg))
        {
          knownArg = true;
          verbose = true;
        }

        // Help wins over everything: the check below tests it first, so "-h -bogus" only prints
        // usage.
        if ("-help".equals(arg) || "-h".equals(arg))
        {
          treat = false;
          help = true;
          knownArg = true;
        }

        if (!knownArg)
        {
          System.out.println("ERROR unknown option: " + arg);
          paramsAreIncorrect = true;
        }
      }

      if (help == true) {
        usage();
      }
      else if (paramsAreIncorrect == true) {
        System.out.println("ERROR invalid arguments");
        usage();
      } else if (treat == true) {
        // A fresh instance per call starts every shared set and map empty.
        RepairInfoRul repair = new RepairInfoRul();
        repair.repair3DSpace(context, commit, verbose);
      }
    } catch (Exception exception) {
      // Every exception is printed and not rethrown, so the caller sees a normal return even when
      // the repair failed.
      exception.printStackTrace();
    }
  }
}
