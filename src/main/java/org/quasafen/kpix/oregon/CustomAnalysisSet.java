/*
 * Builds user-defined clouds and histograms from a text script, and fills them from each record's
 * samples by evaluating script expressions in a JavaScript engine. setup creates the engine and
 * histogram factory, then load reads the script at CUSTOM_SCRIPT_PATH. load follows load "path"
 * include lines and turns each start/end block into a CustomBase holding a condition, up to three
 * fill expressions and one histogram. For every non-null sample, fill binds the sample's fields as
 * script variables and asks each base to test its condition and fill. Geometry state is static, so
 * a geometry loaded by any block is shared by all instances.
 */
package org.quasafen.kpix.oregon;

import hep.aida.IAnalysisFactory;
import hep.aida.IBaseHistogram;
import hep.aida.ICloud1D;
import hep.aida.ICloud2D;
import hep.aida.IHistogram1D;
import hep.aida.IHistogram2D;
import hep.aida.IHistogramFactory;
import hep.aida.ITree;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.quasafen.io.kpixreader.KpixDataRecord;
import org.quasafen.io.kpixreader.KpixSample;
import org.quasafen.io.kpixreader.geom.Geometry;

public class CustomAnalysisSet extends KpixAnalysisSet {

    /**
     * Passed to the superclass constructor as the set's display name.
     */
    public static String setName = "Custom analysis set";
    /**
     * Set once loadGeometry has run. fill binds the real_ and display_ coordinates only while this
     * is true, and CustomBase rejects fill expressions that use them before then.
     */
    public static boolean GEOMETRY_LOADED = false;
    public static Geometry geom;
    /**
     * Default script read by setup and by reset, kept under the user's home directory.
     */
    public static String CUSTOM_SCRIPT_PATH = System.getProperty("user.home")+"/.kpix/custom-set.st";
    private IHistogramFactory hf;
    private ScriptEngine engine;
    private ArrayList<CustomBase> bases;
	
    public CustomAnalysisSet() {
        super(setName);
    }

    /**
     * One script block. It parses its lines into a condition, fill expressions, axis settings and
     * an optional per-event reset, then creates a histogram of the block's type. H is the concrete
     * AIDA type, and hType selects the cast used in fill.
     */
    private class CustomBase<H extends IBaseHistogram> {

        /**
         * Defaults are a condition that always passes, no fill expressions, and a placeholder name
         * that is replaced by the fill text if no name line appears.
         */
        String condition = "true";
        String[] fill_statements = {"","",""};
        String name = "custom_base";
        boolean _eventReset = false;
        H _hist;
        Class<? extends IBaseHistogram> hType;

        public CustomBase(String[] body, Class<? extends IBaseHistogram> type, IHistogramFactory hf) throws ScriptException{
            this.hType = type;
            int ifStart = 0;
            int ifEnd = 0;
            boolean ifBlockCompleted = false;
            // Up to three values each for bins, lower and upper; index 0 is the first axis and
            // index 1 the second.
            String bins[]={null,null,null},lower[]={null,null,null},upper[]={null,null,null};

            for(int lineIndex = 0;lineIndex < body.length;lineIndex++){
                // Each line is lowercased and stripped of comments and semicolons before matching.
                // This makes keywords case-insensitive, and every value parsed here comes out
                // lowercase.
                String process = processLine(body[lineIndex]);
                if(process.length() < 1) {
                } 
                else if (process.contains("reset") && process.contains("true")){
                   _eventReset = true; 
                } 
                else if(process.contains("name")){
                    name = cut(process,"name",new String[]{"=",":"},1)[0];
                }
                else if(process.contains("bins ") || process.contains("bins:") || process.contains("bins=")){
                    bins = cut(process,"bins",new String[]{"=",":"},3);
                }
                else if(process.contains("lower ") || process.contains("lower:") || process.contains("lower=")){
                    lower = cut(process,"lower",new String[]{"=",":"},3);
                }
                else if(process.contains("upper ") || process.contains("upper:") || process.contains("upper=")){
                    upper = cut(process,"upper",new String[]{"=",":"},3);
                } 
                else {
                    // A line containing if but neither stop nor end opens a condition block.
                    // Remembering its index lets the closing line pick out the lines in between.
                    if(process.contains("if") && !process.contains("stop") && !process.contains("end")){
                        ifStart = lineIndex;
                        ifBlockCompleted = false;
                    }
                    else if(process.contains("if")  && (process.contains("stop") ||process.contains("end"))){
                        ifEnd = lineIndex;
                        if(!ifBlockCompleted){
                            ifBlockCompleted = true;
                            // Condition lines come from the raw body, not the processed text, so
                            // their case and any trailing comments are kept. ifBlockCompleted
                            // stops a second closing line from overwriting the condition.
                            condition = getConditions(Arrays.copyOfRange(body,(ifStart+1),ifEnd));
                            continue;
                        }
                    }
                    if(process.contains("fill")){
                        // Splits on commas into at most three expressions, so an expression cannot
                        // itself contain a comma; a fourth value makes cut throw.
                        String []fills = cut(process,"fill",new String[]{":"},3);
                        for(int i = 0;i < fills.length && i < 3;i++){
                            fill_statements[i] = fills[i].trim();
                            // real_ and display_ names are bound only after geometry is loaded, so
                            // a load geometry line must come before such a fill line, in this
                            // block or an earlier one.
                            if(!GEOMETRY_LOADED && (fill_statements[i].contains("real_") || fill_statements[i].contains("display_"))){
                                throw new ScriptException("Cannot use coordinates without first loading geometry.");
                            }
                        }
                    }
                    else if(process.contains("load")){
                        String []loads = cut(process,"load",new String[]{":"},1);
                        // Accepts geom or geometry anywhere in the argument, as in load: geometry.
                        if(loads[0].matches(".*geom(etry)?.*")){
                            loadGeometry();
                        }
                    }
                }
            }
            // name still holds the initial literal when no name line was seen. In that case the
            // fill expressions joined by commas become the name, such as amp,time.
            if(name == "custom_base"){
                name = fill_statements[0];
                if(fill_statements[1] != ""){
                    name += ","+fill_statements[1];
                    if(fill_statements[2] != ""){
                        name += ","+fill_statements[2];
                    }
                }
            }
            
            if(type == ICloud1D.class){
                _hist = (H)hf.createCloud1D(name);
            }
            else if(type == ICloud2D.class){
                _hist = (H)hf.createCloud2D(name);
            }
            else if(type == IHistogram1D.class){
                // A 1D histogram needs a bin count and both bounds. They are parsed as int and
                // double here, so non-numeric text throws NumberFormatException.
                if(bins[0] == null || lower[0] == null || upper[0] == null){
                    throw new ScriptException("Histogram1D bins and bounds not correctly specified for base: "+name);
                }
                _hist = (H)hf.createHistogram1D(name,Integer.parseInt(bins[0]),
                    Double.parseDouble(lower[0]),Double.parseDouble(upper[0]));
            }
            else if(type == IHistogram2D.class){
                // Only the second axis is checked here; the first-axis values at index 0 are
                // parsed without a check.
                if(bins[1] == null||lower[1] == null || upper[1] == null || bins[1].isEmpty() || lower[1].isEmpty() || upper[1].isEmpty()){
                    throw new ScriptException("Histogram1D bins and bounds not correctly specified for base: "+name);
                }
                _hist = (H)hf.createHistogram2D(name,Integer.parseInt(bins[0]),
                    Double.parseDouble(lower[0]),Double.parseDouble(upper[0]),Integer.parseInt(bins[1]),
                    Double.parseDouble(lower[1]),Double.parseDouble(upper[1]));
            }
            // Prints the parsed name, condition and fill expressions for each block as it is
            // built.
            System.out.println(name);
            System.out.println("\tconditions: "+condition);
            String temp = fill_statements[0];
            if(fill_statements[1] != ""){
                temp += ","+fill_statements[1];
                if(fill_statements[2] != ""){
                    temp += ","+fill_statements[2];
                }
            }
            System.out.println("\tfill: "+temp);
        }

        private String processLine(String raw){
            // Lowercases and trims, cuts off a // comment (or a # comment when there is no //),
            // then turns semicolons into spaces. For example, Fill: amp; // x becomes "fill: amp "
            // with a trailing space.
            String out = raw.toLowerCase().trim();
            if (out.contains("//")){
                int start = out.indexOf("//");
                if(start > 0){
                    out = out.substring(0,start);
                    out = out.trim();
                }
                else if(start == 0){
                    out = "";
                }
            }
            else if(out.contains("#")){
                int start = out.indexOf("#");
                if(start > 0){
                    out = out.substring(0,start);
                    out = out.trim();
                }
                else if(start == 0){
                    out = "";
                }
            }
            out = out.replace(";", " ");
            return out;
        }
        public String[] cut(String line, String param, String[] seps,int expected) throws ScriptException{
            // Takes the text after the first occurrence of param and drops everything up to each
            // separator that comes before any quote. It then splits on commas, unquotes segments
            // that contain quotes, and pads with empty strings up to expected. For example, name =
            // "hits" leaves = "hits", the = lies before the quote so it is dropped, and the result
            // is [hits]. Throws when param is missing or there are more values than expected.
            ArrayList<String> results = new ArrayList<String>();

            if(line.contains(param)){
                String temp = line.substring(line.indexOf(param)+param.length()).trim();
                for(String sep:seps){
                    if(temp.contains("\"")){
                        if(temp.indexOf(sep) < temp.indexOf("\"")){
				temp = temp.substring(temp.indexOf(sep)+1).trim();
                        }
                    } else if(temp.contains("'")){
                        if(temp.indexOf(sep) < temp.indexOf("'")){
                            temp = temp.substring(temp.indexOf(sep)+1).trim();
                        }
                    }
                    else{
                        temp = temp.substring(temp.indexOf(sep)+1);
                    }
                }
                for(String seg:temp.split(",")){
                    if(seg.contains("\"")){
                        results.add(seg.substring(seg.indexOf("\"")+1,seg.lastIndexOf("\"")));
                    } else if(seg.contains("'")){
                        results.add(seg.substring(seg.indexOf("'")+1,seg.lastIndexOf("'")));
                    } else {
                        results.add(seg.trim());
                    }
                }
                if(results.size() > expected){
                    throw new ScriptException("Wrong number of arguments in line, expected "+expected+" and found "+results.size());
                }
                for(int i = results.size(); i < expected; i++){
                    results.add("");
                }
                return results.toArray(new String[]{"template"});
            }
            else{
                throw new ScriptException("Expected parameter '"+param+"' not found in line: "+line);
            }
        }

        private void loadGeometry(){
            // Runs its body at most once across all instances, because the flag and geom are
            // static.
            if(GEOMETRY_LOADED) return;
            geom = new Geometry();
            GEOMETRY_LOADED = true;
        }
        private String getConditions(String[] block){
            // Turns space-separated &, and, | and or into JavaScript operators, wraps each line in
            // parentheses and joins the lines with &&. For example, the lines "a > 0 and time < 5"
            // and "b" give (a > 0 && time < 5) && (b).
            String out = "";
            for(String line: block){
                String temp = line.replace(" & ", " && ");
                temp = temp.replace(" and ", " && ");
                temp = temp.replace(" | ", " || ");
                temp = temp.replace(" or ", " || ");
                if(out.length() > 0){
                    out += " && ";
                }
                temp = temp.trim();
                out += "("+temp+")";
            }
            return out;
        }
        public void fill(ScriptEngine eng){
            try{   
                // The condition must evaluate to a Boolean. When it is true, each non-empty
                // expression must give a Number, while empty ones leave 0.0. Clouds and 1D
                // histograms use the first value and 2D types the first two, so a third expression
                // is evaluated but not plotted.
                if((Boolean)eng.eval(condition)){
                    double [] results = new double[3];
                    for(int i = 0; i < 3;i++){
                        if(fill_statements[i] != ""){
                            Object res = eng.eval(fill_statements[i]);
                            if(res instanceof Number){
                                results[i] = ((Number)res).doubleValue();
                            }
                            else{
                                throw new ScriptException("Fill expression does not give a number: "+fill_statements[i]);
                            }
                        }
                    }
                    if(hType == ICloud1D.class){
                        ((ICloud1D)_hist).fill(results[0]);
                    }
                    else if(hType == ICloud2D.class){
                        ((ICloud2D)_hist).fill(results[0],results[1]);
                    }
                    else if(hType == IHistogram1D.class){
                        ((IHistogram1D)_hist).fill(results[0]);
                    }
                    else if(hType == IHistogram2D.class){
                        ((IHistogram2D)_hist).fill(results[0],results[1]);
                    }
                }
            }
            catch(ScriptException x){
                // A script error is printed and skips this sample for this base only; the other
                // bases still fill.
                x.printStackTrace();
            }
        }
        public void reset(){_hist.reset();}
        public void eventReset(){
            // Clears the histogram only for blocks that set reset true, so those hold only the
            // samples since the last eventReset call.
            if(_eventReset)
                _hist.reset();
        }
        public void finish(){}
    }


   	public String[] readFile(String path) {
        // Returns every line of the file, or null after printing the error when it cannot be
        // opened or read; load then does nothing.
        try(BufferedReader reader = new BufferedReader(new FileReader(path))){
    		String line = reader.readLine();
    		ArrayList<String> lines = new ArrayList<String>();
            while(line != null){
                lines.add(line);
                line = reader.readLine();
            }
            return lines.toArray(new String[0]);
        }
        catch(FileNotFoundException x){x.printStackTrace();}
        catch(IOException x){x.printStackTrace();}
        return null;
	}
    
    private Class getType(String begin){
        // Picks the type from the block's opening line: cloud or hist, with any 2 on the line
        // meaning 2D. For example, begin cloud2d gives ICloud2D and start histogram gives
        // IHistogram1D. Returns null when neither word appears, and load then skips the block.
        if(begin.contains("cloud")){
            if(begin.contains("2")){
                return ICloud2D.class;
            }
            else if(begin.contains("")){
                return ICloud1D.class;
            }
        }
        else if(begin.contains("hist")){
            if(begin.contains("2")){
                return IHistogram2D.class;
            }
            else{
                return IHistogram1D.class;
            }
        }
        return null;
    }

	public void setup(ITree tree) {
        ScriptEngineManager manager = new ScriptEngineManager();
        engine = manager.getEngineByName("JavaScript");
        IAnalysisFactory af = IAnalysisFactory.create();
        hf = af.createHistogramFactory(tree);
        // Histograms created later by load land in /Cust, because the factory creates them in the
        // tree's current directory.
        tree.mkdir("/Cust");  
        tree.cd("/Cust/");
        bases = new ArrayList<CustomBase>();
        load(CUSTOM_SCRIPT_PATH);

	}
    /**
     * Adds the script's blocks to the current list of bases. A line like load "path" reads another
     * script through recursion.
     */
    public void load(String filepath) {
        String[] lines = readFile(filepath);
        if(lines == null){
            return;
        }
		int blockStart = 0;
		int blockEnd = 0;
		boolean blockCompleted = false;
        try{
            // matches an include line of the form: load "path"
            String pattstring = "\\s*load\\s+\"([:~\\w\\d_/\\(\\)\\+\\=\\.]+)\"\\s*$";
            Pattern patt = Pattern.compile(pattstring);
            // Include lines are checked first and recurse at once, so bases from an included file
            // are added before the blocks that follow the include. The quoted path may use only
            // letters, digits, underscore and the characters : ~ / ( ) + = and the period.
            for(int i = 0; i < lines.length; i++){
                Matcher m = patt.matcher(lines[i]);
                if(m.find()){
                    System.out.println(m.group(1));
                    load(m.group(1));
                    continue;
                }

                // The line is lowercased here only for matching; the block body passed on keeps
                // the original text.
                String processed = lines[i].toLowerCase();
                // Lines containing if are skipped before the start and end checks, so an end if or
                // stop if line inside a block does not close the block.
                if(processed.contains("if")){
                    
                }
    			else if(processed.contains("start ") || processed.contains("begin ")){
    				blockStart = i;
    				blockCompleted = false;
    			}
    			else if(processed.contains("end ") || processed.contains("stop ")){
    			    blockEnd = i;	
    				// blockCompleted allows one base per start line; a second end line without a
    				// new start is ignored.
    				if(!blockCompleted){
    					blockCompleted = true;
    					// The body excludes the start and end lines themselves.
    					Class<? extends IBaseHistogram> type = getType(lines[blockStart]);
    					if(type != null){
    						if(type == ICloud1D.class){
    							CustomBase<ICloud1D> base = 
                                    new CustomBase<ICloud1D>(Arrays.copyOfRange(lines,blockStart+1,blockEnd),ICloud1D.class,hf);
                                bases.add(base);
    						}
    						else if(type == ICloud2D.class){
    							CustomBase<ICloud2D> base = new CustomBase<ICloud2D>(
                                        Arrays.copyOfRange(lines,blockStart+1,blockEnd),type,hf);
                                bases.add(base);
    						}
    						else if(type == IHistogram1D.class){
    							CustomBase<IHistogram1D> base = new CustomBase<IHistogram1D>(
                                        Arrays.copyOfRange(lines,blockStart+1,blockEnd),type,hf);
                                bases.add(base);
    						}
    						else if(type == IHistogram2D.class){
    							CustomBase<IHistogram2D> base = new CustomBase<IHistogram2D>(
                                        Arrays.copyOfRange(lines,blockStart+1,blockEnd),type,hf);
                                bases.add(base);
    						}
    					}    					
    				}
    			}    		    	
            }
        }
        catch(ScriptException x){
            // A parse error in any block stops reading the rest of this file, while bases built
            // before it stay in the list. Errors inside an included file are caught by that file's
            // own load call.
            x.printStackTrace();
        }   	
    }

	public void fill(KpixDataRecord data) {
        List<KpixSample> samples = data.getSamples();
        for(int index = 0; index < samples.size(); index++){
        	KpixSample s = samples.get(index);
            // Null samples are the only ones skipped here, so conditions must exclude empty, bad
            // or temperature samples when needed.
            if(s == null) continue;

            // Sample fields are bound under several names, including all-lowercase forms, because
            // fill expressions are lowercased while conditions keep their case.
            engine.put("temp", (s.getType() == KpixSample.KpixSampleType.TEMPERATURE));

            engine.put("time", s.getTime());
            engine.put("channel", s.getChannel());
            engine.put("index", s.getChannel());
            engine.put("pixel", s.getChannel());
            engine.put("sensor", s.getAddress());
            engine.put("layer", s.getAddress());
            engine.put("adc",s.getAdc());
            engine.put("amp",s.getAmplitude());
            engine.put("amplitude",s.getAmplitude());
            engine.put("energy",s.getAmplitude());
            engine.put("empty",s.isEmpty());
            engine.put("is_empty",s.isEmpty());
            engine.put("isEmpty",s.isEmpty());
            engine.put("isempty",s.isEmpty());
            engine.put("badEvent",s.isBadEvent());
            engine.put("badevent",s.isBadEvent());
            engine.put("badChannel",s.isBadChannel());
            engine.put("badchannel",s.isBadChannel());
            engine.put("calib_valid",s.isCalibrationValid());
            engine.put("calibValid",s.isCalibrationValid());
            engine.put("calibvalid",s.isCalibrationValid());
            engine.put("valid",s.isCalibrationValid());
            

        	// Real and display centres of the sample's channel, bound only after some block has
        	// loaded geometry.
        	if(GEOMETRY_LOADED){
                int[] real_center = geom.getRealCenter(s.getChannel());
                engine.put("real_x",real_center[0]);
                engine.put("real_y",real_center[1]);
                double[] display_center = geom.getChannelCenter(s.getChannel());
                engine.put("display_x",display_center[0]);
                engine.put("display_y",display_center[1]);
        	}

        	// Every base sees the same bindings for this sample.
        	for(CustomBase base: bases){
                base.fill(engine);
            }
        }
	}

	public void eventReset() {
        // Only bases that set reset true clear their histograms here.
        for(CustomBase base:bases){
            base.eventReset();
        }
	}

	public void reset() {
        // Discards all bases and rereads the script, so edits to the file take effect on the next
        // reset.
        bases = new ArrayList<CustomBase>();
        load(CUSTOM_SCRIPT_PATH);
	}

	public void finished() {
        // Each base's finish does nothing, so this loop has no effect.
        for(CustomBase base:bases){
            base.finish();
        }
	}

}
