// Parameters of one SOAP call of the stand-in (see Server): by local name, in the order sent; a
// name may come more than once (AUtil_Transferencias sends "pl" twice).
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Req {

	final String op;
	final Map<String, List<String>> p = new LinkedHashMap<>();

	Req(String op) {
		this.op = op;
	}

	void add(String name, String value) {
		p.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<>()).add(value);
	}

	/** First value of the parameter, "" when absent. */
	public String s(String name) {
		List<String> l = p.get(name.toLowerCase());
		return l == null || l.isEmpty() || l.get(0) == null ? "" : l.get(0);
	}

	public List<String> all(String name) {
		List<String> l = p.get(name.toLowerCase());
		return l == null ? new ArrayList<>() : l;
	}

	public int i(String name) {
		try {
			return (int) Double.parseDouble(s(name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public long l(String name) {
		try {
			return Long.parseLong(s(name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public double d(String name) {
		try {
			return Double.parseDouble(s(name).trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean b(String name) {
		String v = s(name).trim();
		return v.equalsIgnoreCase("true") || v.equals("1");
	}

	/** base64Binary parameter; the client wraps its base64 with line breaks. */
	public byte[] bytes(String name) {
		return Base64.getMimeDecoder().decode(s(name));
	}
}
