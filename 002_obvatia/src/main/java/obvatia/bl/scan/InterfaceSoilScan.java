/*
 * Imports soil scan files for a plant: it reads the import folder from the IMPDIRSOILSCAN setting
 * and picks files whose names start with SOILSCAN_ plus the plant code and end in .txt or .cor. It
 * sorts those files by path and renames each to an ABS or ABC extension. It hands each renamed
 * file to the scan data layer for loading and then copies it into the PROCESSED subfolder. Setting
 * lookups and a missing folder are logged rather than thrown to the caller.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.scan.IPDScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Import Soil Scan haalt de bestanden uit de import directory,
 * En schrijft ze naar de database
 *
 */
@Service
@Scope("prototype")
public class InterfaceSoilScan implements MethodObject
{
	protected static ABSResourceBundle res;
	public class NoFilesException extends Exception
	{
		public NoFilesException(String strMessage)
		{
			super(strMessage);
		}
	}
	
	
	public static final String importFileNameExtensionTxt = ".txt";
	public static final String importFileNameExtensionCor = ".cor";
	protected static final String SPACE = " ";
	private int debugLevel = 0;
	
	private IPDScan pdScan;
	
	/**
	 * Taken once, when this prototype-scoped instance is created, so the locale used for messages
	 * is that of the session active at construction.
	 */
	private Session session = AppServer.getCurrentSession();
	
	public void importSoilScan(PlantProcess plantProcess) throws ServerArchipelException
	{
	
			
		res = ABSResourceBundle.getBundle("InterfaceSoilScan_Res",session.getLocale());
		Plant plant = plantProcess.getPlant();
		
		
		final String fileNameMask = "SOILSCAN_"+plant.getCode();

		
		try
		{
			String dirPath = "";
			try
			{
				// A failed lookup is only logged; the null left in dirPath is then rejected by the
				// blank check below with the invalid-directory message.
				dirPath = AppServer.getInstance().getStringSettingValue(plant,"IMPDIRSOILSCAN");	
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrSystemSetting") + " " + "IMPDIRSOILSCAN");
				dirPath=null;
			}
			
			try
			{
				// Stays 0 if the setting cannot be read; the value 6 turns on per-file logging,
				// and any value above 0 logs the no-files message.
				debugLevel = AppServer.getInstance().getIntSettingValue(plant,"DEBUG_LEVEL");
				
			}
			catch (Exception e) 
			{
				ExceptionHandlerServer.addToLogOnly("Could not get debug Level");
			}
			
			if (dirPath == null || dirPath.trim().equals(""))
			{
				throw new Exception(res.getString("msgImpDirectoryInvalid"));
			}
			try{ 
				ABSUtil.checkFolderExists(dirPath);
			}catch(FileNotFoundException fnfe){
				throw new Exception(res.getString("msgImpDirectoryInvalid"));
			}
			
			File folderWithExports = (new File(dirPath));
			//ListDir of Files
			File[] filesToProcess = folderWithExports.listFiles(new FileFilter()
			{
		         // Name matching ignores case, so SOILSCAN_P1_a.TXT and soilscan_p1_a.cor both
		         // pass, while folders and other extensions are skipped.
		         public boolean accept(File pathname)
		         {
		         		    
		             String fileName = pathname.getName().toLowerCase();

		             boolean fileOk =  pathname.isFile() &&
		             (
		            			 fileName.toLowerCase().startsWith(fileNameMask.toLowerCase())   &&
		            					 ( fileName.toLowerCase().endsWith(importFileNameExtensionTxt.toLowerCase())  ||
		            							 fileName.toLowerCase().endsWith(importFileNameExtensionCor.toLowerCase()))
		            			 );
		                   return fileOk;
		         }
		        
	             });
			
	
			
			//sort files
			Arrays.sort(filesToProcess);
			
			
			
			if (filesToProcess == null  || filesToProcess.length <= 0 )
			{
				// Caught by the dedicated handler at the end, which only logs it when debugLevel
				// is above 0, so an empty folder is not reported as an error.
				throw new NoFilesException(res.getString("msgNoFilesToImport"));	
			}
			
			try
			{
				if (debugLevel == 6)
				{
					ExceptionHandlerServer.addToLog(res.getString("msgCheckingForFiles") + " " + dirPath);	
				}
				
				
				// This try wraps the whole loop, so an exception on one file, such as a failed
				// copy, ends the run and the later files wait for the next call.
				for (int i =0; i<filesToProcess.length; i++ )
				{
					

					String fileName = filesToProcess[i].getName();
					
					//Rename file to ABS/ABC extension before the database import
					if (debugLevel == 6)
					{
						ExceptionHandlerServer.addToLog(res.getString("msgFileName") + " " + fileName);	
					}
					File src = new File(dirPath,fileName); 
					// Cuts the last three characters and appends the new ones, e.g.
					// SOILSCAN_P1_a.txt becomes SOILSCAN_P1_a.ABS and SOILSCAN_P1_a.cor becomes
					// SOILSCAN_P1_a.ABC.
					fileName = fileName.substring(0,fileName.length()-3) + (fileName.toLowerCase().endsWith(importFileNameExtensionTxt)?"ABS":"ABC");
					File tgt = new File(dirPath,fileName);
					// Only a successfully renamed file is imported; if the rename fails, the file
					// keeps its name and is skipped.
					boolean isRenamed = src.renameTo(tgt);
					
					//Rename gelukt??
					if (isRenamed == false)
					{
						if (debugLevel == 6)
						{
							ExceptionHandlerServer.addToLog(res.getString("msgFileExtensionChanged") + " " + dirPath);	
						}
						
						
					}
					else
					{
						
						
						//ReadfileName in and write to DB
						pdScan.callImportSoilScan(plant,fileName);
						
						
						// src now points at the renamed file, because the original name no longer
						// exists on disk.
						src = new File(dirPath,fileName);
						
						//copy from import folder to PROCESSED Folder
						boolean isLinuxOS = System.getProperty("os.name").equalsIgnoreCase("linux");
						
						String separator = "\\";
						if(isLinuxOS){ separator = "/";}
						
						File destFolder = new File(dirPath+separator+"PROCESSED");
						if(destFolder.isDirectory()){
							
						// copy file
							tgt = new File(dirPath+separator+"PROCESSED",src.getName());
							try {
									ABSUtil.copyFile(src, tgt);	
								} catch (Exception e) {
									throw e;
									
								}
								
						}
						else
						{
							Exception ex = new Exception("destination folder is not a Directory "+destFolder.getName());
							
							throw ex;
							
						}
								
						
					}		
				}
				
				
			}
			catch (Exception e) 
			{
				ExceptionHandlerServer.handle(e);
			}
		
	
	}
		catch (NoFilesException ex)
		{
			if (debugLevel > 0)
			{
				ExceptionHandlerServer.addToLog(ex.getMessage());
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}
	}

	

	
   
}
