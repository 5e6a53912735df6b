/*
 * Serves benchmark data files over HTTP from a configured base directory, with one subdirectory
 * per data type. One endpoint copies the first lines of one file into another file in the same
 * type directory. The other endpoint streams the lines of every .json file in a type directory
 * into the response, optionally capped by a total line count. Both endpoints pass each path
 * segment taken from the URL through resolveInside, so a file is opened only after its resolved
 * path is checked to lie below its parent directory.
 */
package com.valravia.rally.RallyDataProvider.controller;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/data")
public class BenchmarkDataController {

    /**
     * Root of all data, taken from the dataBasePath property; the dataType path segment names a
     * subdirectory below it.
     */
    @Value("${dataBasePath}")
    private String dataBasePath;

    @RequestMapping(value = "/hello/{name}", produces = "text/plain")
    @ResponseBody
    public String hello(@PathVariable(name = "name") String name){
        return "hello " + name;
    }

    /**
     * Copies at most limit lines of from into to, both resolved inside the type directory, and
     * returns the JSON string OK or the JSON-encoded exception message.
     */
    @RequestMapping(value = "/truncateFile/{dataType}/{from}/{to}/{limit}")
    @ResponseBody
    public String truncateDataFile(@PathVariable(name = "dataType") String type,
                                   @PathVariable(name = "from") String from,
                                   @PathVariable(name = "to") String to,
                                   @PathVariable(name = "limit") long limit){
        Gson gson = new Gson();
        try {
            File typeDir = resolveInside(new File(dataBasePath + File.separator), type);
            File fromFile = resolveInside(typeDir, from);
            File toFile = resolveInside(typeDir, to);
            if(!toFile.exists()){
                toFile.createNewFile();
            }
            try(BufferedReader reader = new BufferedReader(new FileReader(fromFile));
                PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(toFile)));){
                String content = null;
                for(long index = 0; index < limit; ++index){
                    content = reader.readLine();
                    if(Objects.isNull(content)){
                        break;
                    }
                    writer.println(content);
                }
            }
        }
        catch (Exception e){
            logger.error("truncateDataFile", e);
            return gson.toJson(e.getMessage());
        }
        return gson.toJson("OK");
    }

    /**
     * Returns void and writes lines straight to the servlet response; on any early return, errors
     * appear only in the log and the body stays empty.
     */
    @RequestMapping(value = "/retrieve/{dataType}")
    public void retrieveData(@PathVariable(name = "dataType") String type,
                             HttpServletRequest request,
                             HttpServletResponse response) {
        File typeDir;
        try {
            typeDir = resolveInside(new File(dataBasePath + File.separator), type);
        } catch (IOException e) {
            logger.warn("dir {} read error", type);
            return;
        }
        if(typeDir.exists() && typeDir.isDirectory()){
            // Only names ending in .json are read; File.list guarantees no order, so which lines
            // fall within a limit can vary between runs.
            String []dataFiles = typeDir.list((file,name)->{return name.endsWith(".json");});
            if(dataFiles.length == 0){
                logger.warn("no data file found below {}", typeDir.getPath());
                return;
            }
            String limit = request.getParameter("limit");
            // -1 means no cap, and a missing, empty or unparsable parameter keeps it; 0 and
            // negative values also stream everything, because only values above 0 enable the cap.
            Long limitValue = -1L;
            if(!StringUtils.isEmpty(limit)){
                try{   limitValue = Long.valueOf(limit); }
                catch (Exception e){   logger.error("limitValue parse error", e);  }
            }
            // Shared across all files, so the limit caps the total: with limit 5 and two 3-line
            // files, all of the first file and 2 lines of the second are sent.
            long currentRead = 0L;
            for(String fileName: dataFiles){
                try(BufferedReader reader = new BufferedReader( new FileReader(typeDir.getPath() + File.separator + fileName))) {
                    if(limitValue > 0){
                        String content = null;
                        while(currentRead < limitValue){
                            content = reader.readLine();
                            if(Objects.isNull(content)){
                                break;
                            }
                            response.getWriter().println(content);
                            ++currentRead;
                        }
                    }
                    else{
                        // Uncapped case: every line is sent, and a failed write is logged for that
                        // line while streaming continues.
                        reader.lines().forEach( line -> {
                            try{
                                response.getWriter().println(line);
                            }
                            catch (IOException e){
                                logger.error("read file error", e);
                            }
                        });
                    }
                } catch (FileNotFoundException e) {
                    logger.error("read file error", e);
                } catch (IOException e) {
                    logger.error("read file error", e);
                }
            }
        }
        else{
            logger.warn("dir {} read error", typeDir.getPath());
        }
    }

    /**
     * Canonicalises both paths, which removes . and .. segments and follows symbolic links, then
     * throws IOException when the result is not under the base; Path.startsWith compares whole
     * name elements, so a sibling directory named data2 does not count as inside data.
     */
    private static File resolveInside(File base, String child) throws IOException {
        File canonicalBase = base.getCanonicalFile();
        File target = new File(canonicalBase, child).getCanonicalFile();
        if (!target.toPath().startsWith(canonicalBase.toPath())) {
            throw new IOException("invalid data path: " + child);
        }
        return target;
    }

    static Logger logger = LoggerFactory.getLogger(BenchmarkDataController.class.getName());
}
