/*
 * Stores each teacher's report rows as a JSON submission file in a shared folder, then merges
 * every submission into one Word document per pupil. On the writing side, writeSubmission checks
 * the folder's requirements file and the Settings, builds one field map per table row with
 * valuesFor, and writes the file through a temporary name. On the reading side, produce calls
 * readReports, which keeps the newest report for each pupil, subject and teacher. It then copies
 * an optional prepend document, the template once per subject with its placeholders filled, and an
 * optional append document into a new DOCX. Settings and field maps share one text form:
 * key=base64 lines, written by line and read back by decode64.
 */
package solnotra.etraxion.reporting;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlink;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlObject;

/**
 * File-backed Unity Report storage and DOCX generation.
 */
final class UnityReportService
{
	static final String SETTINGS_PREFIX = "unity_report.settings.";
	/**
	 * Written as the "format" value of each submission; readReports skips any file whose text
	 * lacks this exact pair with no spaces around the colon.
	 */
	static final String FORMAT = "etraxion-unity-report";
	/**
	 * Must sit directly in the shared folder, not in a subfolder.
	 */
	static final String REQUIREMENTS_FILE = "unity-report-requirements.json";
	/**
	 * XPath for every attribute in the relationships namespace, such as r:embed or r:id, so copied
	 * XML can be pointed at the target document's relation ids.
	 */
	private static final String RELATION_IDS = "declare namespace r='http://schemas.openxmlformats.org/officeDocument/2006/relationships' .//@r:*";

	private UnityReportService()
	{

	}

	/**
	 * User choices for one teacher, kept as the line text produced by encode.
	 */
	static final class Settings
	{
		String submissionFolder="";
		/**
		 * Defaults to the operating-system user name, or "" when that property is missing.
		 */
		String teacher=System.getProperty("user.name","");
		/**
		 * Field name whose value is the generated comment rather than a column value.
		 */
		String commentPlaceholder="TEACHER_COMMENT";
		/**
		 * Maps a report field name to the id of the table column that supplies it.
		 */
		final LinkedHashMap<String, String> mappings=new LinkedHashMap<>();
		/**
		 * Fixed values that are added to every pupil's field map.
		 */
		final LinkedHashMap<String, String> additionalFields=new LinkedHashMap<>();

		/**
		 * Produces one key=base64 line per value, so line breaks and '=' inside values cannot
		 * split a line. Keys are written raw, so they only round-trip if they contain no '=' and
		 * no line break.
		 */
		String encode()
		{
			StringBuilder value=new StringBuilder();
			line(value,"folder",submissionFolder);
			line(value,"teacher",teacher);
			line(value,"comment",commentPlaceholder);
			for (Map.Entry<String,String> entry:mappings.entrySet())
			{
				line(value,"map."+entry.getKey(),entry.getValue());
			}
			for (Map.Entry<String,String> entry:additionalFields.entrySet())
			{
				line(value,"extra."+entry.getKey(),entry.getValue());
			}
			return value.toString();
		}

		/**
		 * A null input gives the defaults. Lines without '=' and unknown keys are ignored, and a
		 * value that is not valid Base64 becomes "". When a key repeats, the later line wins.
		 */
		static Settings decode(String encoded)
		{
			Settings settings=new Settings();
			if (encoded==null) return settings;
			for (String row:encoded.split("\\R"))
			{
				int split=row.indexOf('=');
				if (split<0) continue;
				String key=row.substring(0,split);
				String value=decode64(row.substring(split+1));
				if ("folder".equals(key)) settings.submissionFolder=value;
				else if ("requirements".equals(key) && !value.trim().isEmpty())
				{
					File oldRequirementsFile=new File(value);
					settings.submissionFolder=oldRequirementsFile.getParent()==null?"":oldRequirementsFile.getParent();
				}
				else if ("teacher".equals(key)) settings.teacher=value;
				else if ("comment".equals(key)) settings.commentPlaceholder=value;
				else if (key.startsWith("map.")) settings.mappings.put(key.substring(4),value);
				else if (key.startsWith("extra.")) settings.additionalFields.put(key.substring(6),value);
			}
			return settings;
		}
	}

	/**
	 * Field names are held trimmed and in upper case, in first-seen order.
	 */
	static final class Requirements
	{
		final LinkedHashSet<String> required=new LinkedHashSet<>();
		final LinkedHashSet<String> optional=new LinkedHashSet<>();

		/**
		 * Extracts the two arrays with regular expressions rather than a full JSON parser, and
		 * fails unless at least one required field is found.
		 */
		static Requirements read(File file) throws IOException
		{
			String json=new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			Requirements requirements=new Requirements();
			readArray(json,"requiredFields",requirements.required);
			readArray(json,"optionalFields",requirements.optional);
			if (requirements.required.isEmpty()) throw new IOException("The requirements file contains no requiredFields list.");
			return requirements;
		}
	}

	static Requirements requirementsFor(File submissionFolder) throws IOException
	{
		// A null or missing folder fails before any file access.
		if (submissionFolder==null || !submissionFolder.isDirectory())throw new IOException("Choose an existing shared Unity Report folder.");
		File requirements=new File(submissionFolder,REQUIREMENTS_FILE);
		if (!requirements.isFile())throw new IOException("The shared folder must contain "+REQUIREMENTS_FILE+" at its top level.");
		return Requirements.read(requirements);
	}

	/**
	 * Checks settings, builds one entry per non-blank row, and replaces this teacher's previous
	 * submission file.
	 */
	static void writeSubmission(File folder,DataTable table,String template,Settings settings) throws IOException
	{
		if (!folder.isDirectory())throw new IOException("Choose an existing shared folder.");
		Requirements requirements=requirementsFor(folder);
		validate(table,settings,requirements);
		StringBuilder pupils=new StringBuilder();
		// Loops over view rows, which are passed on as they are. They are converted to model
		// indices only for the blank check and the row id.
		for (int row=0;row<table.getRowCount();row++)
		{
			// Blank table rows, such as the spare last row, and rows where every value is blank are
			// skipped and do not appear in the submission.
			if (table.rowIsBlank(table.convertRowIndexToModel(row)))continue;
			LinkedHashMap<String, String> values=valuesFor(table,row,template,settings,requirements);
			// The map also holds the additional fields and the comment, so a row is dropped only
			// when all of those are blank as well.
			if (blank(values))continue;
			if (pupils.length()>0)pupils.append(',');
			String pupilId=pupilId(table,row);
			// The field map is double-encoded to one Base64 string, so it needs no escaping and
			// matches the simple pattern in readReports.
			pupils.append("{\"id\":\"").append(json(pupilId)).append("\",\"fields\":\"").append(json(encodeFields(values))).append("\"}");
		}
		if (pupils.length()==0)throw new IOException("The current table has no report rows to submit.");
		String submissionId=UUID.randomUUID().toString();
		// Built by hand with no spaces. readReports depends on this exact key order, and on each
		// pupil object having the form {"id":"…","fields":"…"}.
		String json="{\"format\":\""+FORMAT+"\",\"version\":1,\"submission_id\":\""+submissionId+"\",\"submitted_at\":\""+Instant.now()+"\",\"teacher\":\""+json(settings.teacher)+"\",\"table_id\":\""+json(table.getLogicalTableId())+"\",\"pupils\":["+pupils+"]}";
		// The leading dot keeps the half-written file out of the "unity-" name filter used by
		// readReports.
		File temporary=new File(folder,".unity-"+submissionId+".tmp");
		// One file per teacher, so a new submission replaces the old one. Teacher names that
		// reduce to the same safe text share a file.
		File target=new File(folder,"unity-"+safe(settings.teacher)+".json");
		Files.write(temporary.toPath(),json.getBytes(StandardCharsets.UTF_8));
		// Tries an atomic rename first, so readers never see a partly written file. If that
		// throws, it falls back to a plain move that replaces the target.
		try{Files.move(temporary.toPath(),target.toPath(),java.nio.file.StandardCopyOption.ATOMIC_MOVE);}
		catch(IOException unsupported){Files.move(temporary.toPath(),target.toPath(),java.nio.file.StandardCopyOption.REPLACE_EXISTING);}
	}

	/**
	 * Returns the number of pupil documents written; existing files of the same name are
	 * overwritten.
	 */
	static int produce(File submissionsFolder,File template,File outputFolder,File prepend,File append) throws IOException
	{
		if (!submissionsFolder.isDirectory() || !outputFolder.isDirectory()) throw new IOException("Choose existing submission and output folders.");
		Requirements requirements=requirementsFor(submissionsFolder);
		Map<String, List<SubjectReport>> reports=readReports(submissionsFolder,requirements);
		LinkedHashSet<String> names=new LinkedHashSet<>();
		int made=0;
		for (Map.Entry<String, List<SubjectReport>> entry:reports.entrySet())
		{
			List<SubjectReport> subjects=entry.getValue();
			// Sorting by SUBJECT fixes the page order. The first entry then supplies the name used
			// for the output file; a later pupil of the same name, ignoring case, gets their id added.
			subjects.sort(Comparator.comparing(s->s.fields.getOrDefault("SUBJECT","")));
			// Each group holds at least one report, because readReports only creates a list when
			// adding to it.
			Map<String,String> first=subjects.get(0).fields;
			// For example, FORENAME "Ann" and SURNAME "Lee" give "Ann Lee". With neither field
			// present, the result is "pupil" followed by the pupil id.
			String name=safe(first.getOrDefault("FORENAME","pupil")+" "+first.getOrDefault("SURNAME",entry.getKey()));
			// Names are compared in lower case, so a second "ann lee" becomes "ann lee 42" when
			// the pupil id is 42.
			if (!names.add(name.toLowerCase(Locale.ROOT))) name=safe(name+" "+entry.getKey());
			File output=new File(outputFolder,name+".docx");
			try(XWPFDocument destination=new XWPFDocument())
			{
				// Null fields mean the prepended document is copied without placeholder
				// replacement.
				if (prepend!=null) appendDocument(destination,prepend,null);
				for (SubjectReport report:subjects)
				{
					// Avoids a break before the first subject when nothing has been copied into
					// the document yet.
					if (destination.getParagraphs().size()>0)
					{
						XWPFParagraph separator=destination.createParagraph();separator.setPageBreak(true);
					}
					appendDocument(destination,template,report.fields);
				}
				if (append!=null)
				{
					// The appendix always starts on a new page.
					XWPFParagraph appendixBreak=destination.createParagraph();appendixBreak.setPageBreak(true);
					appendDocument(destination,append,null);
				}
				try(FileOutputStream stream=new FileOutputStream(output))
				{
					destination.write(stream);
				}
			}
			made++;
		}
		return made;
	}

	/**
	 * Each required field passes if it is the comment placeholder, an additional field, a mapped
	 * column id, or a column name that matches ignoring case. Requirement names are upper case
	 * here, so mapping and additional-field keys only match when they are stored in upper case.
	 */
	static void validate(DataTable table,Settings settings,Requirements requirements) throws IOException
	{
		if (settings.teacher.trim().isEmpty())throw new IOException("Unity Report settings need a teacher name.");
		for (String field:requirements.required)
		{
			if (field.equalsIgnoreCase(settings.commentPlaceholder) || settings.additionalFields.containsKey(field) || columnIndexForRequirement(table,settings.mappings.get(field),field)>=0) continue;
			throw new IOException("Map the required "+field+" field in Unity Report Settings.");
		}
		// Checked after the field rules, so mapping errors are reported even for an empty table.
		if (table.getRowCount()==0) throw new IOException("The current table contains no rows.");
	}

	/**
	 * Fills fields in this order: mapped columns, then unmapped requirements found by column name,
	 * then additional fields, then the comment. Later steps overwrite earlier ones with the same
	 * upper-case key.
	 */
	private static LinkedHashMap<String, String> valuesFor(DataTable table,int row,String template,Settings settings,Requirements requirements)
	{
		LinkedHashMap<String, String> values=new LinkedHashMap<>();
		for (Map.Entry<String,String> mapping:settings.mappings.entrySet())
		{
			int index=columnIndex(table,mapping.getValue());
			// A mapping to a column id that no longer exists gives "" instead of failing.
			values.put(mapping.getKey().toUpperCase(Locale.ROOT),index<0?"":resolvedSubmissionValue(table,row,index));
		}
		for (String field:requirements.required)
		{
			String canonical=field.toUpperCase(Locale.ROOT);
			// The comment placeholder is skipped here because it is always set last.
			if (!canonical.equals(settings.commentPlaceholder.toUpperCase(Locale.ROOT)) && !values.containsKey(canonical))
			{
				int index=columnIndexForRequirement(table,settings.mappings.get(field),field);
				values.put(canonical,index<0?"":resolvedSubmissionValue(table,row,index));
			}
		}
		for (Map.Entry<String,String> entry:settings.additionalFields.entrySet()) values.put(entry.getKey().toUpperCase(Locale.ROOT),entry.getValue());
		// Passes the view row, matching the row index used for every other value in this map.
		values.put(settings.commentPlaceholder.toUpperCase(Locale.ROOT),ReportGenerator.produceIndividualReport(template,row,table,table.getColumnData()));
		return values;
	}

	/**
	 * An out-of-range index gives "". MAP and COMMENT_BANK cells are translated through the
	 * column's JSON data, and other cells use their displayed text.
	 */
	private static String resolvedSubmissionValue(DataTable table,int row,int columnIndex)
	{
		if (columnIndex<0 || columnIndex>=table.getColumnData().size()) return "";
		DataTable.DataColumn column=table.getColumnData().get(columnIndex);
		Object value=table.getValueAt(row,columnIndex);
		String stored=value==null?"":value.toString();
		if (column.getType()==DataTable.ColumnType.MAP) return mapValue(column,stored);
		if (column.getType()==DataTable.ColumnType.COMMENT_BANK) return randomComment(column,stored);
		return table.getDisplayValueAt(row,columnIndex);
	}

	/**
	 * With data {"A":"Excellent"}, a stored "A" gives "Excellent". A stored "Z", data that is not
	 * a map, or any exception returns the key itself.
	 */
	private static String mapValue(DataTable.DataColumn column,String key)
	{
		try
		{
			ZPEType configuration=column.getJsonData();
			if (configuration instanceof ZPEMap)
			{
				ZPEType value=((ZPEMap)configuration).get(new ZPEString(key));
				if (value!=null) return value.toString();
			}
		}
		catch(Exception ignored)
		{
		}
		return key==null?"":key;
	}

	/**
	 * Picks one comment at random from the list for the cell's band, so two submissions of the
	 * same row can differ. A blank band, a missing or empty list, or any exception gives "".
	 */
	private static String randomComment(DataTable.DataColumn column,String stored)
	{
		Object parsed=DataTable.parseCommentBankCell(stored);
		// Falls back to the raw cell text when it does not parse as a comment-bank value.
		String band=parsed instanceof DataTable.CommentBankValue?((DataTable.CommentBankValue)parsed).band:stored;
		if (band==null || band.trim().isEmpty()) return "";
		try
		{
			ZPEType configuration=column.getJsonData();
			if (!(configuration instanceof ZPEMap)) return "";
			ZPEType options=((ZPEMap)configuration).get(new ZPEString(band.trim()));
			if (!(options instanceof ZPEList) || ((ZPEList)options).isEmpty()) return "";
			ZPEList comments=(ZPEList)options;
			return comments.get(ThreadLocalRandom.current().nextInt(comments.size())).toString();
		}
		catch(Exception ignored)
		{
			return "";
		}
	}

	/**
	 * The first synchronised LINK column with a non-blank value supplies the id. Because
	 * readReports groups by this id, teachers sharing a link get one document per pupil.
	 */
	private static String pupilId(DataTable table,int row)
	{
		for (int col=0;col<table.getColumnData().size();col++)
		{
			DataTable.DataColumn column=table.getColumnData().get(col);
			if (column.getType()==DataTable.ColumnType.LINK && LinkColumnConfig.fromJson(column.getData()).isSynchronised())
			{
				Object value=table.getValueAt(row,col);
				if (value!=null && !value.toString().trim().isEmpty()) return value.toString();
			}
		}
		// Falls back to the table's own row id, which is only shared with other tables if they use
		// the same ids.
		return table.getRowId(table.convertRowIndexToModel(row));
	}

	/**
	 * Matches the id exactly; a null or blank id always gives -1.
	 */
	private static int columnIndex(DataTable table,String id)
	{
		if (id==null || id.trim().isEmpty()) return -1;
		for (int index=0;index<table.getColumnData().size();index++)
		{
			if (table.getColumnData().get(index).getId().equals(id))return index;
		}
		return -1;
	}

	/**
	 * Looks up by name only and returns "" when no column matches.
	 */
	static String columnIdForName(DataTable table,String field)
	{
		int index=columnIndexForRequirement(table,null,field);
		return index<0?"":table.getColumnData().get(index).getId();
	}

	/**
	 * A valid mapped id wins. Otherwise the first column whose trimmed name equals the field,
	 * ignoring case, is used.
	 */
	private static int columnIndexForRequirement(DataTable table,String mappedId,String field)
	{
		int mapped=columnIndex(table,mappedId);
		if (mapped>=0)return mapped;
		if (field==null)return -1;
		for (int index=0;index<table.getColumnData().size();index++)
		{
			DataTable.DataColumn column=table.getColumnData().get(index);
			if (column.getName().trim().equalsIgnoreCase(field.trim()))return index;
		}
		return -1;
	}

	/**
	 * An empty map counts as blank.
	 */
	private static boolean blank(Map<String,String> values)
	{
		for (String value:values.values())
		{
			if (value!=null && !value.trim().isEmpty())return false;
		}
		return true;
	}

	/**
	 * Keeps the newest report for each pupil, subject and teacher, then groups the reports by
	 * pupil id in order of first appearance.
	 */
	private static Map<String, List<SubjectReport>> readReports(File folder,Requirements requirements) throws IOException
	{
		Map<String, SubjectReport> newest=new LinkedHashMap<>();
		// The order of the returned files is not guaranteed, which matters when two reports share
		// a key and a modification time.
		File[] files=folder.listFiles((dir,name)->name.startsWith("unity-") && name.endsWith(".json"));
		// Null means the folder could not be listed.
		if (files==null)return new LinkedHashMap<>();
		for (File file:files)
		{
			String content=new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// Files without the exact format pair are skipped rather than rejected.
			if (!content.contains("\"format\":\""+FORMAT+"\"")) continue;
			String teacher=string(content,"teacher");
			// Each id and fields string may contain escaped characters, such as \", without ending
			// the match.
			Matcher rows=Pattern.compile("\\{\\\"id\\\":\\\"((?:\\\\.|[^\"])*)\\\",\\\"fields\\\":\\\"((?:\\\\.|[^\"])*)\\\"\\}").matcher(content);
			while(rows.find())
			{
				Map<String, String> fields=decodeFields(unjson(rows.group(2)));
				for (String required:requirements.required)
				{
					// A single report missing a required field aborts the whole run. Bad Base64
					// decodes to an empty map and fails here.
					if (!fields.containsKey(required.toUpperCase(Locale.ROOT))) throw new IOException(file.getName()+" is missing required field "+required+".");
				}
				SubjectReport report=new SubjectReport(unjson(rows.group(1)), teacher, fields, file.lastModified());
				// The NUL separators keep parts such as "1"+"2A" and "12"+"A" from forming the
				// same key.
				String key=report.pupilId+"\0"+fields.getOrDefault("SUBJECT","")+"\0"+teacher;
				SubjectReport old=newest.get(key);
				// All rows in one file share its file time, so with the strict comparison the
				// first duplicate wins.
				if (old==null || old.modified<report.modified) newest.put(key,report);
			}
		}
		Map<String, List<SubjectReport>> grouped=new LinkedHashMap<>();
		for (SubjectReport report:newest.values())grouped.computeIfAbsent(report.pupilId,ignored->new ArrayList<>()).add(report);
		return grouped;
	}

	/**
	 * Null fields copy the document without replacing placeholders. A picture format error is
	 * rethrown as an IOException.
	 */
	private static void appendDocument(XWPFDocument target,File sourceFile,Map<String, String> fields) throws IOException
	{
		try(FileInputStream input=new FileInputStream(sourceFile); XWPFDocument source=new XWPFDocument(input))
		{
			// The source's pictures and links are added to the target, and the copied XML is given
			// their ids there.
			Map<String,String> ids=new HashMap<>();
			for (XWPFPictureData picture:source.getAllPictures()) ids.put(source.getRelationId(picture),target.addPictureData(picture.getData(),picture.getPictureType()));
			for (XWPFHyperlink link:source.getHyperlinks()) ids.put(link.getId(),target.getPackagePart().addExternalRelationship(link.getURL(),XWPFRelation.HYPERLINK.getRelation()).getId());
			// Paragraphs and tables are copied in the source's order.
			for (IBodyElement element:source.getBodyElements())
			{
				if (element instanceof XWPFParagraph sourceParagraph)
				{
					XWPFParagraph paragraph=target.createParagraph();
					// createParagraph appends an empty paragraph, whose XML is then replaced by a
					// copy of the source paragraph.
					paragraph.getCTP().set(sourceParagraph.getCTP().copy());
					// Ids that are not in the map, such as relation types not copied above, keep
					// their source value.
					for (XmlObject id:paragraph.getCTP().selectPath(RELATION_IDS)) ((SimpleValue)id).setStringValue(ids.getOrDefault(((SimpleValue)id).getStringValue(),((SimpleValue)id).getStringValue()));
					if (fields!=null) replace(paragraph,fields);
				}
				// Body elements other than paragraphs and tables are not copied.
				if (!(element instanceof XWPFTable sourceTable)) continue;
				XWPFTable copy=target.createTable();
				copy.getCTTbl().set(sourceTable.getCTTbl().copy());
				for (XmlObject id:copy.getCTTbl().selectPath(RELATION_IDS)) ((SimpleValue)id).setStringValue(ids.getOrDefault(((SimpleValue)id).getStringValue(),((SimpleValue)id).getStringValue()));
				if (fields==null) continue;
				// A new wrapper reads the rows of the copied XML; copy still lists the rows it was created with.
				for (XWPFTableRow row:new XWPFTable(copy.getCTTbl(),target).getRows())
				{
					for (XWPFTableCell cell:row.getTableCells())
					{
						for (XWPFParagraph paragraph:cell.getParagraphs()) replace(paragraph,fields);
					}
				}
			}
		}
		catch(InvalidFormatException badPicture){throw new IOException(badPicture);}
	}

	private static void replace(XWPFParagraph paragraph,Map<String, String> fields)
	{
		// The paragraph's run list was built before its XML was replaced, so a new wrapper over
		// the same XML reads the copied runs.
		XWPFParagraph copiedParagraph=new XWPFParagraph(paragraph.getCTP(),paragraph.getBody());

		// Both ${NAME} and {$NAME} are accepted, also when Word splits one across several runs.
		// Names are looked up in upper case, and unknown names stay as they were. Runs without
		// placeholders, pictures among them, keep their formatting.
		ReportGenerator.replaceInRuns(copiedParagraph.getRuns(),Pattern.compile(
			"(?:\\$\\{|\\{\\$)([A-Za-z_][A-Za-z0-9_]*)\\}"
		),placeholder->
		{
			// For "${forename}", the lookup key is "FORENAME".
			String replacement=fields.get(
				placeholder.group(1).toUpperCase(Locale.ROOT)
			);
			return replacement==null
				?placeholder.group()
				:replacement;
		});
	}

	/**
	 * Takes the first "name": [ … ] section up to the next ']' and adds each quoted string trimmed
	 * and upper-cased. For example, ["Forename", " subject "] gives FORENAME and SUBJECT. A
	 * missing section leaves the output unchanged.
	 */
	private static void readArray(String json,String name,Collection<String> output)
	{
		Matcher section=Pattern.compile("\\\""+Pattern.quote(name)+"\\\"\\s*:\\s*\\[(.*?)\\]",Pattern.DOTALL).matcher(json);
		if (!section.find())return;
		Matcher values=Pattern.compile("\\\"([^\"]+)\\\"").matcher(section.group(1));
		while(values.find())output.add(values.group(1).trim().toUpperCase(Locale.ROOT));
	}

	private static String string(String json,String name)
	{
		// Returns the first match in the text, unescaped, or "" when the key is absent. The
		// teacher key is written before the pupils, so the first match is the file's teacher.
		Matcher value=Pattern.compile("\\\""+Pattern.quote(name)+"\\\"\\s*:\\s*\\\"((?:\\\\.|[^\"])*)\\\"").matcher(json);
		return value.find()?unjson(value.group(1)):"";
	}

	/**
	 * Writes each field as a key=base64 line, then encodes the whole block again, so the result
	 * contains only Base64 characters.
	 */
	private static String encodeFields(Map<String,String> fields)
	{
		StringBuilder text=new StringBuilder();
		for (Map.Entry<String,String> entry:fields.entrySet())line(text,entry.getKey(),entry.getValue());
		return Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> decodeFields(String encoded)
	{
		LinkedHashMap<String,String> fields=new LinkedHashMap<>();
		// Invalid outer Base64 gives "", whose only line has no '=', so the result is an empty
		// map.
		for (String row:decode64(encoded).split("\\R"))
		{
			int split=row.indexOf('=');
			if (split>=0)fields.put(row.substring(0,split),decode64(row.substring(split+1)));
		}
		return fields;
	}

	private static void line(StringBuilder output,String key,String value)
	{
		// A null value is written as an empty string.
		output.append(key).append('=').append(Base64.getEncoder().encodeToString((value==null?"":value).getBytes(StandardCharsets.UTF_8))).append('\n');
	}

	private static String decode64(String value)
	{
		// Invalid Base64 gives "" instead of throwing.
		try{return new String(Base64.getDecoder().decode(value),StandardCharsets.UTF_8);}
		catch(IllegalArgumentException badValue){return "";}
	}

	private static String json(String value)
	{
		// Backslashes are escaped first, so the backslashes added for quotes and line breaks are
		// not doubled. For example, a"b becomes a\"b.
		return value==null?"":value.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r");
	}

	private static String unjson(String value)
	{
		// One pass over the four escapes json() writes, so an escaped backslash before n or r stays a backslash.
		return Pattern.compile("\\\\([\\\\\"nr])").matcher(value).replaceAll(escape->"n".equals(escape.group(1))?"\n":"r".equals(escape.group(1))?"\r":Matcher.quoteReplacement(escape.group(1)));
	}

	private static String safe(String value)
	{
		// Unsafe characters become underscores, then the text is trimmed and runs of spaces are
		// collapsed. For example, "Ann/Lee  O'Neil" gives "Ann_Lee O_Neil". Null gives "pupil".
		return value==null?"pupil":value.replaceAll("[^A-Za-z0-9._ -]","_").trim().replaceAll(" +"," ");
	}

	/**
	 * One pupil's fields from one teacher's submission; modified is the file time that readReports
	 * uses to choose the newest report.
	 */
	private static final class SubjectReport
	{
		final String pupilId;
		final String teacher;
		final Map<String, String> fields;
		final long modified;

		SubjectReport(String pupilId,String teacher,Map<String, String> fields,long modified)
		{
			this.pupilId=pupilId;
			this.teacher=teacher;
			this.fields=fields;
			this.modified=modified;
		}
	}
}
