/*
 * Crawls websites breadth-first from one start URL, counts how often each word appears in the
 * visible text of the pages fetched, and writes the words that survive pruning to Words.txt in
 * alphabetical order. main parses the arguments, registers a shutdown hook and loops over
 * nextWebsite. Each call fetches one page with jsoup into the shared doc field, queues the page's
 * new absolute links and merges its word counts into Words. The shutdown hook does the reporting,
 * so output appears both on normal exit and on interruption. extractLinks and extractText read
 * doc, so openURL must run before them.
 */
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Webcrawler{

	/**
	 * Pending URLs in FIFO order. Together with FinishedWebsiteQueue it keeps a URL from being
	 * queued again while it is pending or after it was crawled successfully.
	 */
	private Queue<String> WebsiteQueue = new LinkedList<String>();
	private Queue<String> FinishedWebsiteQueue = new LinkedList<String>();
	Document doc;
	/**
	 * Maps each upper-cased word to its total number of occurrences across all pages crawled so
	 * far.
	 */
	private HashMap<String,Integer> Words = new HashMap<String,Integer>();
	private boolean beganCrawling=false;

	public Webcrawler (String url){
		WebsiteQueue.add(url);
	}

	public static void main (String[] args) throws IOException
	{
		int count=0;
		String startSite="";
		boolean infiniteMode =false;
		System.out.println("");

		if(args.length <2){
			System.out.println("Enter two Args: Webcrawler <count/'i'> <Startsite> (i for infinte)");
			return;
		}
		else if(args.length==2){
			if(isNumeric(args[0])){
				// The argument is parsed as a double and then truncated, so "2.9" crawls 2 sites
				// and "-3" crawls none.
				count=(int)Double.parseDouble(args[0]);
			} 
			else {
				// Any non-numeric first argument, not only 'i', turns on infinite mode.
				infiniteMode=true;
				System.out.println("Infinite Mode can be broken by CTRL+C on Windows");
			}
			startSite=args[1];
		}
		
		final Webcrawler crw = new Webcrawler(startSite);
		// The hook runs on normal exit and on CTRL+C, so the report and word file are produced
		// either way; the beganCrawling check skips it when main returned early on bad arguments.
		// It holds crw's lock, so the crawl merges no page's words while they are sorted and written.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() { 			
				if(crw.beganCrawling) synchronized(crw){
					System.out.print("\n");
					System.out.println(crw.WebsiteQueue.size() + " Websites would have been in Queue");
					System.out.println("Found " + crw.Words.size()+ " Words");
					System.out.println("Sorting out Singletons");
					// Drops words seen fewer than three times, numeric words and words shorter
					// than two characters.
					crw.sortOut(3);
					System.out.println(crw.Words.size()+ " Words left");
					if(crw.Words.size()>0)
						crw.writeToFile();
					System.out.println("Finished. Shuting down...");
				}
			}
		});
		System.out.println("Crawling " + (infiniteMode? "infinite":count) + " Websites:");

		crw.beganCrawling=true;
		// Runs count iterations (i from 1 to count) while websites are queued; a count of 0 crawls
		// nothing, and in infinite mode CTRL+C or an empty queue ends the loop.
		for(int i = 1;(i< count+1 || infiniteMode) && crw.getWebsiteCount()>0; /*just increase count manually*/){
			
			crw.nextWebsite();
			System.out.print(".");
			System.out.flush();
			
			if(i%50==0){
				System.out.print("\n");
			}
			i++;
		}
		
	}
	private void sortOut(int threshold){
		Iterator<Map.Entry<String,Integer>> iter = Words.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Integer> entry = iter.next();
			// With a threshold of 3, "A" seen 10 times is removed for its length, "42" is removed
			// as numeric, and "CAT" seen 2 times is removed for its count.
			if(entry.getValue()<threshold || isNumeric(entry.getKey()) || entry.getKey().length() <2){
				iter.remove();
			}
		}
	}

	public void nextWebsite(){
		String url = WebsiteQueue.poll();
		try 
		{
			// If any step throws, the URL has already been polled, so it is dropped without being
			// marked finished.
			openURL(url);
			extractLinks();
			countWords(extractText());
			FinishedWebsiteQueue.add(url);
		} 
		catch (IOException e) {}
		catch(IllegalArgumentException e){
			System.out.println("\n Wrong URL: " + url);
		}
	}

	public void openURL(String url) throws IOException,IllegalArgumentException
	{	
		if(url.toLowerCase().contains("http"))
		{
			doc=Jsoup.connect(url).get();  
		}
		else
		{
			doc=Jsoup.connect("http://"+url).get();  
		}
	}

	public String extractText(){
		// Every run of characters other than letters and decimal digits becomes a space, so
		// "Hello, world-2!" yields "HELLO WORLD 2".
		return doc.select("body").text().replaceAll("[^\\p{L}\\p{Nd}]+", " ").replaceAll("\\s+"," ").trim().toUpperCase();
	}

	public void extractLinks(){
		Elements links = doc.select("a[href]");
		for (Element link : links) {
			// "abs:href" resolves the link against the page's URL. Both contains checks scan a
			// linked list, so each link costs time linear in the queue sizes.
			if(!WebsiteQueue.contains(link.attr("abs:href")) && !FinishedWebsiteQueue.contains(link.attr("abs:href"))){
				WebsiteQueue.add(link.attr("abs:href"));
			}
		}
	}

	/**
	 * Sharing the lock with the shutdown hook keeps a merge from overlapping the final sort and
	 * write. Empty text splits into one empty string; sortOut later removes it because of its
	 * length.
	 */
	public synchronized void countWords(String text){
		HashMap<String,Integer> newWords = new HashMap<String,Integer>();
		String wordarray[] = text.split(" ");
		String SingleWord = "";
		for(int i=0; i<wordarray.length; i++)
		{
			SingleWord =wordarray[i].toUpperCase();
			if( !newWords.containsKey(SingleWord))
			{
				newWords.put(SingleWord,1);
			}
			else
			{
				newWords.put(SingleWord, newWords.get(SingleWord)+1);
			}
		}
		for (Map.Entry<String, Integer> entry : newWords.entrySet()) {
    		Words.merge(entry.getKey(), entry.getValue(), (x, y) -> x + y);	
		} 
	}


	public int getWebsiteCount(){
		return WebsiteQueue.size();
	}

	public void writeToFile(){
		PrintWriter WordListWriter = null;
		try {
			WordListWriter = new PrintWriter("Words.txt", "UTF-8");
			
			System.out.println("Sorting Words");
			// The TreeSet orders keys in natural String order. Only the words are written, not
			// their counts.
			SortedSet<String> keySet = new TreeSet<String>(Words.keySet());
			
			System.out.println("Printing Words");
			for (String s:keySet) {
				WordListWriter.println(s);
				WordListWriter.flush();
			}
		
		} catch (FileNotFoundException e) { System.out.println("Could not write " + e.getMessage()); }
		  catch (UnsupportedEncodingException e) { }
		  finally {
				if(WordListWriter!=null)
					WordListWriter.close();

		}
	}
	
	public static boolean isNumeric(String str) { 
	  return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}

}
