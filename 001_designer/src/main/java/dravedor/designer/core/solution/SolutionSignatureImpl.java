package dravedor.designer.core.solution;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.dom4j.Element;

/**
 * The signature is the SHA-256 digest of the definition's XML text, the still empty signature element included.
 */
public class SolutionSignatureImpl implements SolutionSignature {

	@Override
	public String generateSignature(Element root) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(root.asXML().getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
