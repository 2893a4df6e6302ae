/*
 * parseParameters turns each ReportParameter element of an execution answer into one object, in
 * order; LoadReport and SetExecutionParameters answers both go through it. The constructor reads
 * the name, the type, the PromptUser and MultiValue flags, and the Dependency and ValidValue
 * children.
 */
package com.lorvotor.controls;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A report parameter as an execution answer describes it (a ReportParameter element).
 */
public class SSRSReportParameter {
	private String _name;
	private SSRSParameterTypeEnum _parameterType;
	private boolean _promptUser;
	private boolean _multiValue;
	/**
	 * Created empty, so the getters return a list even when the element has no Dependencies or
	 * ValidValues.
	 */
	private ArrayList _dependencies = new ArrayList();
	private ArrayList _validValues = new ArrayList();

	SSRSReportParameter(Element element) {
		_name = SoapRequestBase.childText(element, "Name");
		_parameterType = SSRSParameterTypeEnum.fromName(SoapRequestBase.childText(element, "Type"));
		// Only the text true, in any case, sets a flag, so a missing element or false gives false.
		_promptUser = "true".equalsIgnoreCase(SoapRequestBase.childText(element, "PromptUser"));
		_multiValue = "true".equalsIgnoreCase(SoapRequestBase.childText(element, "MultiValue"));
		// Dependency texts from every Dependencies child are gathered into one list in document
		// order.
		for (Element dependencies : SoapRequestBase.children(element, "Dependencies")) {
			for (Element dependency : SoapRequestBase.children(dependencies, "Dependency"))
				_dependencies.add(dependency.getTextContent());
		}
		// Each ValidValue becomes an SSRSNameValue from its Label and Value texts.
		for (Element validValues : SoapRequestBase.children(element, "ValidValues")) {
			for (Element validValue : SoapRequestBase.children(validValues, "ValidValue"))
				_validValues.add(new SSRSNameValue(SoapRequestBase.childText(validValue, "Label"), SoapRequestBase.childText(validValue, "Value")));
		}
	}

	/**
	 * The parameters of the ExecutionInfo in an answer, in their order.
	 */
	static ArrayList parseParameters(Node response) {
		ArrayList parameters = new ArrayList();
		for (Element element : SoapRequestBase.elements(response, "ReportParameter"))
			parameters.add(new SSRSReportParameter(element));
		return parameters;
	}

	public String getName() {
		return _name;
	}

	public SSRSParameterTypeEnum getParameterType() {
		return _parameterType;
	}

	public boolean getPromptUser() {
		return _promptUser;
	}

	public boolean getMultiValue() {
		return _multiValue;
	}

	/**
	 * Names of the parameters this one depends on.
	 */
	public ArrayList getDependencies() {
		return _dependencies;
	}

	/**
	 * SSRSNameValue items.
	 */
	public ArrayList getValidValues() {
		return _validValues;
	}
}
