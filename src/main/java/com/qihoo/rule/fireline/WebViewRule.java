/*
 * Reports code that calls both setJavaScriptEnabled(true) and setAllowFileAccess(true) in one
 * source file, unless the enclosing class member mentions a type named CommonWebView. The
 * compilation-unit visit clears both flags. Each primary-suffix visit then sets the flag for a
 * matching call, and the suffix that completes the pair runs the check, adds a violation on the
 * nearest enclosing block if needed, and resets all flags.
 */
package com.qihoo.rule.fireline;

import com.qihoo.utils.CommonUtils;

import java.util.List;

import net.sourceforge.pmd.lang.java.ast.ASTBlock;
import net.sourceforge.pmd.lang.java.ast.ASTBooleanLiteral;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceBodyDeclaration;
import net.sourceforge.pmd.lang.java.ast.ASTClassOrInterfaceType;
import net.sourceforge.pmd.lang.java.ast.ASTCompilationUnit;
import net.sourceforge.pmd.lang.java.ast.ASTPrimarySuffix;
import net.sourceforge.pmd.lang.java.rule.AbstractJavaRule;

public class WebViewRule extends AbstractJavaRule{
	/**
	 * These flags persist across visits within one file, so the two calls may come in either order
	 * and in separate statements.
	 */
	private boolean javaScriptEnabled = false;
	private boolean allowFileAccess = false;
	private boolean commonWebViewFound = false;
	
	@Override
	public Object visit(ASTCompilationUnit node, Object data) {
		javaScriptEnabled = false;
		allowFileAccess = false;
		return super.visit(node, data);
	}

	@Override
	public Object visit(ASTPrimarySuffix node, Object data) {
		// Childless suffixes with an image are method names in a chained call; suffixes holding
		// arguments are skipped.
		if(node.jjtGetNumChildren() <= 0 && !CommonUtils.isBlank(node.getImage())){
			String suffixStr = node.getImage();
			if(suffixStr.equalsIgnoreCase("setJavaScriptEnabled") && node.jjtGetParent().hasDescendantOfType(ASTBooleanLiteral.class)){
				// This takes the first boolean literal anywhere under the parent expression. If it
				// is false, the flag is left unchanged.
				ASTBooleanLiteral booleanLiteral = node.jjtGetParent().getFirstDescendantOfType(ASTBooleanLiteral.class);
				if(booleanLiteral.isTrue()){
					javaScriptEnabled = true;
				}
			}
			
			if(suffixStr.equalsIgnoreCase("setAllowFileAccess") && node.jjtGetParent().hasDescendantOfType(ASTBooleanLiteral.class)){
				ASTBooleanLiteral booleanLiteral = node.jjtGetParent().getFirstDescendantOfType(ASTBooleanLiteral.class);
				if(booleanLiteral.isTrue()){
					allowFileAccess = true;
				}
			}
			
			if(javaScriptEnabled && allowFileAccess){
				try {
					// Any type reference named CommonWebView, in any letter case, anywhere in the
					// enclosing member suppresses the report for this pair.
					ASTClassOrInterfaceBodyDeclaration classBodyDeclaration = node.getFirstParentOfType(ASTClassOrInterfaceBodyDeclaration.class);
					List<ASTClassOrInterfaceType> clsOrInteTypes = classBodyDeclaration.findDescendantsOfType(ASTClassOrInterfaceType.class);
					boolean found = false;
					if(clsOrInteTypes.size() > 0){
						for(ASTClassOrInterfaceType clsOrInteType : clsOrInteTypes){
							if(clsOrInteType.getImage().equalsIgnoreCase("CommonWebView")){
								found = true;
								break;
							}
						}
					}
					commonWebViewFound = found;
					if(!commonWebViewFound){
						ASTBlock blockStm = node.getFirstParentOfType(ASTBlock.class);
						// The violation is attached to the nearest block around the call that
						// completed the pair, not to the call itself.
						addViolation(data, blockStm);
					}
				} catch (Exception e) {
				}finally{
					// Resetting in finally means a lookup failure, which the empty catch swallows,
					// still ends this pair without a report.
					javaScriptEnabled = false;
					allowFileAccess = false;
					commonWebViewFound = false;
				}
			}
		}
		return super.visit(node, data);
	}
}
