package workshop.xml.mapper.common.model.function;

import com.bea.wli.ide.mapper.util.XQuerySourceWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import workshop.xml.mapper.common.model.api.Function;
import workshop.xml.mapper.common.model.data.MapperNodePeer;
import workshop.xml.mapper.common.model.data.ModelGroupNodePeer;
import workshop.xml.mapper.common.model.variable.UserVariable;

/**
 * Clause function class (for, let, order by, case).
 * <hr>
 * Supported clauses and their most common syntax.
 * <pre>
 *     let-clause: In this clause, there's usually only one sub-clause.
 *         let qName1 := LHS: :={assign}
 *     for-clause: In this clause, there's usually only one sub-clause.
 *         for qName1 [as t] in LHS: in{in}
 *             for qName1 [as t][ at LHS2] in LHS: in{in}
 *     order-clause: In this clause, there's usually only one sub-clause.
 *         order by LHS descending empty greatest collation LHS2
 *         LHS: in{in}
 * </pre>
 */
public class ClauseFunction extends Function {

	/**
	 * Enum-ish defining the different clause types.
	 */
	public static final int CLAUSE_TYPE_NONE		= 0;
	public static final int CLAUSE_TYPE_FOR			= 1;
	public static final int CLAUSE_TYPE_LET			= 2;
	public static final int CLAUSE_TYPE_ORDER		= 3;
	public static final int CLAUSE_TYPE_CASE		= 4;

	//Enum-ish defining the binary operator labels 
    public static final String OPERATOR_LABEL_NONE		= "";
    public static final String OPERATOR_LABEL_IN		= " in ";
    public static final String OPERATOR_LABEL_ASSIGN	= " := ";
    public static final String OPERATOR_LABEL_RETURN	= " return ";

    //Enum-ish defining the postfix operator labels.
    public static final String OPERATOR_LABEL_ORDER_ASCENDING	= " ascending ";
    public static final String OPERATOR_LABEL_ORDER_DESCENDING	= " descending ";
    public static final String OPERATOR_LABEL_ORDER_EMPTY_GREATEST	= " empty greatest ";
    public static final String OPERATOR_LABEL_ORDER_EMPTY_LEAST	= " empty least ";
    public static final String OPERATOR_LABEL_ORDER_COLLATION	= " collation ";

    /**
     * Sub-clause container.
     */
    private ArrayList<ClauseSingle> _clauseSingles = new ArrayList<ClauseSingle>();
    private int _clauseType;

    /**
     * Create this function.
     */
    public ClauseFunction(MapperNodePeer target) {
    	this(target, CLAUSE_TYPE_NONE);
    }

    /**
     * Create this function.
     */
    public ClauseFunction(MapperNodePeer target, int clauseType) {
    	super(target);
    	setClauseType(clauseType);
    }

    /**
     * Fetch the clause type.
     */
    public int getClauseType() {
    	return _clauseType;
    }

    /**
     * Set the clause type.
     */
    public void setClauseType(int clauseType) {
    	_clauseType = clauseType;
    }

    /**
     * Establish subclauses, naming variables so they avoid the given existing names.
     */
    public void setSubClauses(ArrayList<String> existingNamesIn) {
		/**
		 * Force a sub-clause if none exists.
		 */
    	int seqTargetNumber = 1;
    	// Guarantees at least one sub-clause of this clause's type, so the editor always has a row
    	// to fill.
    	if (getClauseSingleCount() == 0) {
    		addClauseSingle(new ClauseSingle(getTarget(), getClauseType()));
    	}
    	/**
    	 * Loop through subclauses, initializing them lightly.
    	 */
    	for (int i = 0; i < getClauseSingleCount(); i++) {
    		ClauseSingle clause = getClauseSingleAt(i);
    		/**
    		 * If no variable exists, prime with relevant sequence number name.
    		 */
    		if (clause.getLeadingVar() == null) {
	    		String newName = null;
	    		switch (getClauseType()) {
	    		case CLAUSE_TYPE_FOR:
	    			newName = "for-var" + seqTargetNumber++;
	    			break;
	    		case CLAUSE_TYPE_LET:
	    			newName = "let-var" + seqTargetNumber++;
	    			break;
	    		// ORDER sub-clauses never get a leading variable; only the nested function is
	    		// primed.
	    		case CLAUSE_TYPE_ORDER:
	    			break;
	    		case CLAUSE_TYPE_CASE:
	    			// Every CASE sub-clause without a variable gets the same fixed name, with no
	    			// number.
	    			newName = "case-var";
	    			break;
	    		}
	    		if (newName != null) {
		    		// FOR and LET retry the same sub-clause with the next number, because i--
		    		// undoes the loop increment and seqTargetNumber is shared across sub-clauses.
		    		// If the existing names hold "for-var1", the first FOR sub-clause gets
		    		// "for-var2".
		    		if (existingNamesIn.contains(newName)) {
		    			i--;
		    			continue;
		    		}
		    		clause.setLeadingVar(newName);
	    		}
    		}
    		// Only missing parts are primed, so existing variables and functions are never
    		// replaced.
    		if (clause.getNestedFunction() == null) {
	    		/**
	    		 * If no function or operator exists, prime with an empty function.
	    		 */
	    		clause.setNestedFunction(new UserFunction(getTarget(), "()", new ArrayList()));
    		}
    	}
    }

    /**
     * {@inheritDoc}
     */
    public int getType() {
        return Function.FLOC_CLAUSE;
    }

    /**
     * Fetch the number of sub-clauses. NOTE: Most clause populate only one of them.
     */
    public int getClauseSingleCount() {
    	// Guards against a null list passed to setClauseSingles.
    	return (_clauseSingles != null ? _clauseSingles.size() : 0);
    }

    /**
     * Fetch the sub-clause "pointed" to by index.
     */
    public ClauseSingle getClauseSingleAt(int index) {
    	// Returns null instead of throwing for an index outside 0..count-1.
    	return (index >= 0 && index < getClauseSingleCount() ? _clauseSingles.get(index) : null);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
    	XQuerySourceWriter sw = new XQuerySourceWriter(4);
    	toString(sw);
    	return sw.toString();
    }

    /**
     * Parse this clause rendering the requested code.
     */
    public void toString(XQuerySourceWriter sw) {
    	// CLAUSE_TYPE_NONE prints no keyword, only the sub-clauses.
    	switch (getClauseType()) {
    	case CLAUSE_TYPE_FOR:
    		sw.printI("for ");
    		break;
    	case CLAUSE_TYPE_LET:
    		sw.printI("let ");
    		break;
    	case CLAUSE_TYPE_ORDER:
    		sw.printI("order by ");
    		break;
    	case CLAUSE_TYPE_CASE:
    		sw.printI("case ");
    		break;
    	}
    	// The keyword is printed before indenting, so only continuation lines are indented.
    	sw.indent();
    	/**
    	 * Generate each sub-clause.
    	 */
    	for (int i = 0; i < getClauseSingleCount(); i++) {
    		ClauseSingle clause;
    		(clause = _clauseSingles.get(i)).toString(sw);
    		// Separator goes only between sub-clauses. Each one after the first starts on a new
    		// indented line, and the last one has no trailing comma.
    		if (i < getClauseSingleCount()-1) {
    			sw.printlnI(", ");
    		}
    	}
    	sw.outdent();
    	sw.println("");
    }

    /**
     * See if this function is "empty".
     */
    public static boolean isFunctionEmpty(Function function) {
    	if (function == null || function.isEmpty()) return true;
    	return false;
    }

    /**
     * See if this variable is "empty".
     */
    public static boolean isVariableEmpty(UserVariable var) {
    	if (var == null || var.getName() == null || var.getName().equals("")) return true;
    	return false;
    }

    /**
     * {@inheritDoc}
     */
    public List getSourcePaths() {
    	List result = new ArrayList();
    	for (ClauseSingle clause : _clauseSingles) {
    		result.addAll(clause.getSourcePaths());
    	}
    	return result;
    }

    /**
     * {@inheritDoc}
     */
    public List getAllSourcePaths() {
    	List result = new ArrayList();
    	for (ClauseSingle clause : _clauseSingles) {
    		result.addAll(clause.getAllSourcePaths());
    	}
    	return result;
    }

    /**
     * {@inheritDoc}
     */
    public void refresh() {
    	for (ClauseSingle clause : _clauseSingles) {
    		if (clause != null) clause.refresh();
    	}
    }

    /**
     * Add a new clause to this container.
     */
    public void addClauseSingle(ClauseSingle clause) {
    	_clauseSingles.add(clause);
    }

    /**
     * Returns true if this function is not the function of its target.
     */
    public boolean isNestedFunction() {
        // Uses the structural equals, so a distinct clause that renders the same as the target's
        // function also counts as not nested.
        if(this.equals(_target.getFunction())) {
            return false;
        }
        return true;
    }

    /**
     * Returns the parent function of this clause if exists, null otherwise.
     */
    public Function getParentFunction() {
        // Null when this clause is the target's own top-level function.
        if(this.equals(_target.getFunction())) {
            return null;
        }
        return findParent(_target.getFunction());
    }

    /**
     * Traverses clause hierarchy to find the deepest parent.
     */
    private Function findParent(Function function) {
        if(function instanceof ClauseFunction) {
        	ClauseFunction clause = (ClauseFunction)function;
        	/**
        	 * Descend the chain of clauses (and subclauses) looking for this clause as a subparent.
        	 */
        	for (ClauseSingle clauseSingle : _clauseSingles) {
        		ExprSingleFunction parent;
        		if ((parent = (ExprSingleFunction)clauseSingle.getNestedFunction()) != null) {
		        	/**
		        	 * If explicit match for this clause, then select the parent.
		        	 */
		            if (equals(parent)) {
		            	return clause;
		            }
		            Function ancestor;
		            if ((ancestor = findParent(parent)) != null) {
		            	return ancestor;
		            }
        		}
            }
        }
        return null;
    }

    /**
     * Fetch the subclause container.
     */
    public ArrayList<ClauseSingle> getClauseSingles() {
        // Returns the live list, so changes made through it change this clause.
        return _clauseSingles;
    }

    /**
     * Set the subclause container.
     */
    public void setClauseSingles(ArrayList<ClauseSingle> clauses) {
        // Stores the given list itself, not a copy.
        _clauseSingles = clauses;
    }

    /**
     * Set the sub-function of the subclause "pointed" to by clauseIndex.
     */
    public void setNestedFunction(int clauseIndex, Function function) {
        // An index at or past the sub-clause count is ignored.
        if(getClauseSingleCount() > clauseIndex) {
        	getClauseSingles().get(clauseIndex).setNestedFunction(function);
        }
    }

    /**
     * Determine if empty.
     */
    public boolean isEmpty() {
    	// Every known type gives the same answer; unknown types, including CLAUSE_TYPE_NONE,
    	// always count as empty.
    	switch (getClauseType()) {
    	case CLAUSE_TYPE_FOR:
    	case CLAUSE_TYPE_LET:
    	case CLAUSE_TYPE_CASE:
        	/**
        	 * If no sub-clauses, then this is "empty".
        	 */
        	return (getClauseSingleCount() == 0 ? true : false);
    	case CLAUSE_TYPE_ORDER:
        	/**
        	 * If no sub-clauses, then this is "empty".
        	 */
        	return (getClauseSingleCount() == 0 ? true : false);
    	}
    	return true;
    }

    /**
     * Remove sub-clause from this container.
     */
    public void removeSingleChild(ClauseSingle child) {
        for (int i = 0; i < _clauseSingles.size(); i++) {
            ClauseSingle thisChild = _clauseSingles.get(i);
            // Removal goes by equals, so remove() drops the first structurally equal sub-clause,
            // which may be a different instance.
            if (thisChild.equals(child)) {
                _clauseSingles.remove(child);
            }
        }
    }

    /**
     * Insert new sub-clause into this container.
     */
    public void insertSingleChild(ClauseSingle child, int index) {
        // An index equal to the size appends; any other out-of-range index is silently ignored.
        if (index >= 0 && index <= _clauseSingles.size())
            _clauseSingles.add(index, child);
    }

    /**
     * Determine if Object o is equivalent to this clause.
     */
    public boolean equals(Object o) {
        // Equality is structural: same type, same sub-clause count, and pairwise equal sub-clauses
        // in the same order.
        if(o != null && o instanceof ClauseFunction) {
        	ClauseFunction clause = (ClauseFunction)o;
        	if (this == clause) return true;
        	/**
        	 * If clause types differ then these aren't the same clause.
        	 */
        	if (getClauseType() != clause.getClauseType()) return false;
        	if (getClauseSingleCount() != clause.getClauseSingleCount()) return false;
        	for (int i = 0; i < getClauseSingleCount(); i++) {
        		if (!getClauseSingleAt(i).equals(clause.getClauseSingleAt(i))) return false;
        	}
            return true;
        } else {
            return false;
        }
    }

    /**
     * Establish subclauses with no existing names to avoid.
     */
    public void setSubClauses() {
    	setSubClauses(new ArrayList<String>());
    }

    /**
     * Represents a sub-clause.
     */
	public static class ClauseSingle extends Function implements Cloneable {

	    /**
	     * The type of this clause.
	     */
	    private int _clauseType;

	    /**
	     * The variable to the left of := in let and in in for.
	     */
	    private UserVariable _leadingVar;

	    /**
	     * The as $seqType in for.
	     */
	    private UserFunction _sequenceType;

	    /**
	     * The at $posName in for.
	     */
	    private UserVariable _positionVar;

	    /**
	     * The sub-function to the right of := in let and in in for.
	     */
	    private Function _nestedFunction;

	    //Enum-ish defining the prefix opcodes for this clause.
	    public static final int PREFIX_OPCODE_NONE	= 0x0000;
	    //Enum-ish defining the nexus opcodes for this clause.
	    public static final int BINARY_OPCODE_NONE		= 0x0000;
	    public static final int BINARY_OPCODE_IN		= 0x0001;
	    public static final int BINARY_OPCODE_ASSIGN	= 0x0002;
	    public static final int BINARY_OPCODE_RETURN	= 0x0003;
	    //Enum-ish defining the postfix opcodes for this clause.
	    public static final int POSTFIX_OPCODE_NONE			= 0x0000;
	    public static final int POSTFIX_OPCODE_ASCENDING	= 0x0001;
	    public static final int POSTFIX_OPCODE_DESCENDING	= 0x0002;
	    public static final int POSTFIX_OPCODE_EMPTY_GREATEST	= 0x0004;
	    public static final int POSTFIX_OPCODE_EMPTY_LEAST	= 0x0008;
	    public static final int POSTFIX_OPCODE_COLLATION	= 0x0010;

	    /**
	     * Prefix opcodes for this clause.
	     */
	    private int prefixOps;
	    /**
	     * Nexus opcode for this clause.
	     */
	    private int binaryOps;
	    /**
	     * Postfix opcodes for this clause.
	     */
	    private int postfixOps;

	    /**
	     * Create this sub-clause.
	     */
	    public ClauseSingle(MapperNodePeer target, int clauseType, String flags) {
	    	// Must run first, because setClauseType resets all opcodes and would wipe flags parsed
	    	// below.
	    	this(target, clauseType);
	    	/**
	    	 * If no flags, then bail.
	    	 */
	    	if (flags == null) {
	    		return;
	    	}
	    	/**
	    	 * Flags are space separated tokens.
	    	 */
	    	String[] tokens = flags.split(" ");
	    	if (clauseType == CLAUSE_TYPE_ORDER) {
	    		/**
	    		 * Set the postfix ops based on the recognized strings.
	    		 */
	            for (int i = 0; i < tokens.length; i++) {
	            	String token;
	            	// Tokens are matched without case and after trimming. "empty" and "collation"
	            	// are ignored; only "greatest" and "least" set the empty-ordering bits.
	            	if ((token = tokens[i]).trim().equalsIgnoreCase("ascending")) {
	            		// setX(true) flips the bit, starting from POSTFIX_OPCODE_NONE. A token
	            		// given twice ("ascending ascending") therefore leaves the bit cleared.
	            		setAscending(true);
	            	} else if (token.trim().equalsIgnoreCase("descending")) {
	            		setDescending(true);
	            	} else if (token.trim().equalsIgnoreCase("greatest")) {
	            		setEmptyGreatest(true);
	            	} else if (token.trim().equalsIgnoreCase("least")) {
	            		setEmptyLeast(true);
	            	}
	            }
	    		return;
	    	}
	    	/**
	    	 * Otherwise, this is a for, let or case; the tokens hold $names, "as" and "at".
	    	 */
	    	boolean hasSeqType = false;
	    	boolean hasPosVar = false;
	    	for (int i = 0; i < tokens.length; i++) {
	    		String value = tokens[i];
	    		/**
	    		 * If this is a variable, then it's the first or an "at" manifestation.
	    		 */
	    		if (value.startsWith("$")) {
	    			/**
	    			 * If the positional variable flag not set, then this is the simple.
	    			 */
	    			if (!hasPosVar) {
	    				setLeadingVar(value.substring(1));
	    			} else {
	    			/**
	    			 * Otherwise this is a positional variable.
	    			 */
		    			setPositionVar(value.substring(1));
	    			}
	    		} else if (value.equalsIgnoreCase("as")) {
	    		/**
	    		 * If this is as, then we're starting a sequence type.
	    		 */
	    			hasSeqType = true;
	    		} else if (hasSeqType) {
	    		/**
	    		 * If the hasSeqType flag is set, then this is the sequence string.
	    		 */
		    		setSequenceType(value);
		    		hasSeqType = false;
	    		} else if (value.equalsIgnoreCase("at")) {
	    		/**
	    		 * If this is at, then we're starting a positional variable.
	    		 */
	    			hasPosVar = true;
	    		}
	    	}
	    }

	    /**
	     * Create this function.
	     */
	    public ClauseSingle(MapperNodePeer target, int clauseType) {
	    	super(target);
	    	setClauseType(clauseType);
	    }

	    /**
	     * Establish prefix, infix, and postfix operators.
	     */
	    private void setupOps() {
	    	setPrefixOps(PREFIX_OPCODE_NONE);
	    	setBinaryOps(getBinaryOp(getClauseType()));
	    	setPostfixOps(POSTFIX_OPCODE_NONE);
	    }

	    /**
	     * Compute the nexus opcode for type
	     */
	    public static int getBinaryOp(int type) {
	    	// FOR maps to IN, LET to ASSIGN, CASE to RETURN. ORDER and unknown types map to NONE,
	    	// which has no text and so is left out of the output.
	    	switch (type) {
	    	case ClauseFunction.CLAUSE_TYPE_FOR:
        		return ClauseFunction.ClauseSingle.BINARY_OPCODE_IN;
	    	case ClauseFunction.CLAUSE_TYPE_LET:
        		return ClauseFunction.ClauseSingle.BINARY_OPCODE_ASSIGN;
	    	case ClauseFunction.CLAUSE_TYPE_ORDER:
	    		return ClauseFunction.ClauseSingle.BINARY_OPCODE_NONE;
	    	case ClauseFunction.CLAUSE_TYPE_CASE:
        		return ClauseFunction.ClauseSingle.BINARY_OPCODE_RETURN;
	    	}
	    	return ClauseFunction.ClauseSingle.BINARY_OPCODE_NONE;
	    }

	    /**
	     * Fetch the clause type.
	     */
	    public int getClauseType() {
	    	return _clauseType;
	    }

	    /**
	     * Set this sub-clause type.
	     */
	    protected void setClauseType(int clauseType) {
	    	// Changing the type always resets prefix, binary and postfix opcodes, clearing any
	    	// ordering flags.
	    	_clauseType = clauseType;
	    	/**
	    	 * Establish prefix, infix, and postfix operators for this type.
	    	 */
	    	setupOps();
	    }

	    /**
	     * Fetch the LHS leading variable of this sub-clause.
	     */
	    public UserVariable getLeadingVar() {
	        return _leadingVar;
	    }

	    /**
	     * Set this sub-clause variable.
	     */
	    public void setLeadingVar(UserVariable var) {
	        _leadingVar = var;
	    }

	    /**
	     * Set this sub-clause variable.
	     */
	    public void setLeadingVar(String varName) {
	    	_leadingVar = new UserVariable(varName, "$" + varName);
	    }

	    /**
	     * Fetch the sub-function for this clause.
	     */
	    public Function getNestedFunction() {
	        return _nestedFunction;
	    }

	    /**
	     * Set the sub-function for this clause.
	     */
	    public void setNestedFunction(Function function) {
	        // A null argument is replaced by a placeholder, so this setter never leaves the nested
	        // function null.
	        if (function == null) function = new UserFunction(null, null, null);
	        if ((getClauseType() == CLAUSE_TYPE_CASE) && (getTarget() instanceof ModelGroupNodePeer)) {
	        	/**
	        	 * If this is a case target, then attach this function to the child whose name appears in the sequence type.
	        	 */
	        	Iterator it = ((ModelGroupNodePeer)_target).getChildren().iterator();
	        	MapperNodePeer peer;
	        	String qName;
	        	while (it.hasNext()) {
	        		peer = (MapperNodePeer)it.next();
	        		qName = peer.getNodeQName();
	        		// Without a sequence type no child is linked, but the function is still stored
	        		// below.
	        		if (getSequenceType() != null) {
	        			// Matches by substring on the sequence type text. The first child, in
	        			// iteration order, whose QName occurs in it wins, so a short name
	        			// contained in a longer one can capture the match.
	        			if (getSequenceType().toString().contains(qName)) {
	        				/**
	        				 * The matching peer receives this function.
	        				 * And this function receives the matching peer as its target.
	        				 */
	        				function.setTarget(peer);
	        				peer.setFunction(function);
	        				break;
	        			}
	        		}
	        	}
	        }
	        _nestedFunction = function;
	    }

	    /**
	     * Fetch this sub-clause position variable.
	     */
	    public UserVariable getPositionVar() {
	        return _positionVar;
	    }

	    /**
	     * Set this sub-clause position variable.
	     */
	    public void setPositionVar(UserVariable var) {
	        // The placeholder has a null name, which isVariableEmpty treats as empty, so no " at "
	        // part is rendered.
	        if(var == null) var = new UserVariable(null, null);
	        _positionVar = var;
	    }

	    /**
	     * Set this sub-clause position variable.
	     */
	    public void setPositionVar(String varName) {
	    	_positionVar = new UserVariable(varName, "$" + varName);
	    }

	    /**
	     * Fetch this sub-clause sequence type.
	     */
	    public UserFunction getSequenceType() {
	        return _sequenceType;
	    }

	    /**
	     * Set this sub-clause sequence type.
	     */
	    public void setSequenceType(UserFunction sequenceType) {
        	if (sequenceType == null) sequenceType = new UserFunction(null, null, null);
	    	_sequenceType = sequenceType;
	    }

	    /**
	     * Set this sub-clause sequence type.
	     */
	    public void setSequenceType(String sequenceType) {
	    	this._sequenceType = new UserFunction(null, sequenceType, new ArrayList());
	    }

	    /**
	     * {@inheritDoc}
	     */
	    public void refresh() {
	        if(this._nestedFunction != null)
	        	_nestedFunction.refresh();
	    }

	    /**
	     * Fetch the entire expression for this sub-clause.
	     */
	    public String getALLExpressionValue() {
	        // Order is prefix, LHS, binary, RHS, postfix. For a FOR sub-clause this gives the
	        // variable part + " in " + the RHS, plus the always-present postfix text.
	        StringBuffer buffer = new StringBuffer();
	        String anotherString;
	        if((anotherString = getPrefixOpText()) != null) {
	        	buffer.append(anotherString);
	        }
	        if((anotherString = getLHSExpressionValue()) != null) {
	        	buffer.append(anotherString);
	        }
	        if((anotherString = getBinaryOpText()) != null) {
	        	buffer.append(anotherString);
	        }
	        if((anotherString = getRHSExpressionValue()) != null) {
	        	buffer.append(anotherString);
	        }
	        if((anotherString = getPostfixOpText()) != null) {
	        	buffer.append(anotherString);
	        }
	        return buffer.toString();
	    }

	    /**
	     * Fetch the LHS expression for this function.
	     */
	    public String getLHSExpressionValue() {
	    	StringBuffer buffer = new StringBuffer();
	        switch (getClauseType()) {
	        case CLAUSE_TYPE_FOR:
	        case CLAUSE_TYPE_LET:
	        case CLAUSE_TYPE_CASE:
		        // Pieces are the variable, then " as " plus the type, then " at " plus the
		        // position, each only if non-empty. ORDER adds nothing here, so it always gets
		        // null.
		        if (!isVariableEmpty(_leadingVar))
	        		buffer.append(_leadingVar.toString(false));
		        if (!isFunctionEmpty(_sequenceType))
	        		buffer.append(" as " + _sequenceType.toString());
		        if (!isVariableEmpty(_positionVar))
	        		buffer.append(" at " + _positionVar.toString(false));
	        }
	        // A non-null result always ends with one space; null means nothing to show.
	        if (buffer.length() > 0) {
	        	buffer.append(" ");
	        	return buffer.toString();
	        }
	        return null;
	    }

	    /**
	     * Fetch the RHS expression for this function.
	     */
	    public String getRHSExpressionValue() {
	    	StringBuffer buffer = new StringBuffer();
	        Function function = _nestedFunction;
	        /**
	         * If the nested function is empty just parenthesize.
	         */
	        if(isFunctionEmpty(function)) {
	        	buffer.append("()");
	        } else if(function instanceof ExprSingleFunction) {
	        	buffer.append(((ExprSingleFunction)function).toString());
	        } else {
	        	buffer.append("(");
	            if((!(function instanceof XmlFunction)) || !((XmlFunction)function).isContent()) {
	            	buffer.append(function.toString());
	            } else {
	            	buffer.append(function.toString());
	            }
	        	buffer.append(")");
	        }
	        if (buffer.length() > 0) {
	        	buffer.append(" ");
	            /**
	             * Collapse a doubled parenthesis around the RHS nested function.
	             */
	            if(buffer.indexOf("((") == 0) {
	            	buffer.replace(0, 2, "(");
	            	buffer.replace(buffer.length() - 3, buffer.length() - 1, ")");
	            }
	        	return buffer.toString();
	        }
	        return null;
	    }

	    /**
	     * Fetch the current prefix operator text.
	     */
	    public String getPrefixOpText() {
	    	String result = null;
	    	
	    	// No prefix opcode has text yet, so this always returns null.
	    	switch (getPrefixOps()) {
	    	/**
	    	 * Not yet used.
	    	 */
	    	}
	    	return result;
	    }

	    /**
	     * Fetch the current binary operator text.
	     */
	    public String getBinaryOpText() {
	    	return getBinaryOpText(getBinaryOps());
	    }

	    /**
	     * Translate opcode to the relevant text.
	     */
	    public static String getBinaryOpText(int opcode) {
	    	String result = null;

	    	switch (opcode) {
	    	case BINARY_OPCODE_IN:
	    		result = OPERATOR_LABEL_IN;
	    		break;
	    	case BINARY_OPCODE_ASSIGN:
	    		result = OPERATOR_LABEL_ASSIGN;
	    		break;
	    	case BINARY_OPCODE_RETURN:
	    		result = OPERATOR_LABEL_RETURN;
	    		break;
	    	}
	    	return result;
	    }

	    /**
	     * Fetch marked postfix ops text.
	     */
	    public String getPostfixOpText() {
	    	return getPostfixOpText(getPostfixOps());
	    }

	    /**
	     * Translate opcode to the relevant text.
	     */
	    public static String getPostfixOpText(int opcode) {
	    	// Never null; it is always at least " ". For ASCENDING|EMPTY_LEAST (0x09) it gives "
	    	// ascending  empty least ".
	    	StringBuffer buffer = new StringBuffer(" ");

	    	if ((opcode & POSTFIX_OPCODE_ASCENDING) == POSTFIX_OPCODE_ASCENDING) {
                buffer.append(OPERATOR_LABEL_ORDER_ASCENDING);
            }
	    	if ((opcode & POSTFIX_OPCODE_DESCENDING) == POSTFIX_OPCODE_DESCENDING) {
                buffer.append(OPERATOR_LABEL_ORDER_DESCENDING);
            }
	    	if ((opcode & POSTFIX_OPCODE_EMPTY_GREATEST) == POSTFIX_OPCODE_EMPTY_GREATEST) {
                buffer.append(OPERATOR_LABEL_ORDER_EMPTY_GREATEST);
            }
	    	if ((opcode & POSTFIX_OPCODE_EMPTY_LEAST) == POSTFIX_OPCODE_EMPTY_LEAST) {
                buffer.append(OPERATOR_LABEL_ORDER_EMPTY_LEAST);
            }
	    	if ((opcode & POSTFIX_OPCODE_COLLATION) == POSTFIX_OPCODE_COLLATION) {
                buffer.append(OPERATOR_LABEL_ORDER_COLLATION);
            }
	    	return buffer.toString();
	    }

	    /**
	     * Fetch binary Ops.
	     */
	    public int getBinaryOps() {
			return binaryOps;
		}

	    /**
	     * Set binary Ops.
	     */
	    public void setBinaryOps(int op) {
			this.binaryOps = op;
		}

	    /**
	     * Fetch postfix Ops.
	     */
	   public int getPostfixOps() {
			return postfixOps;
		}

	    /**
	     * Set postfix Ops.
	     */
	    public void setPostfixOps(int op) {
			this.postfixOps = op;
		}

	    /**
	     * Fetch prefix Ops.
	     */
	    public int getPrefixOps() {
			return prefixOps;
		}

	    /**
	     * Set prefix Ops.
	     */
	    public void setPrefixOps(int op) {
			this.prefixOps = op;
		}

	    /**
	     * {@inheritDoc}
	     */
	    public void toString(XQuerySourceWriter sw) {
	        sw.print(getALLExpressionValue());
	    }

	    /**
	     * See if this sub-clause is marked ascending.
	     */
	    public boolean isAscending() {
	    	if ((getPostfixOps() & POSTFIX_OPCODE_ASCENDING) == POSTFIX_OPCODE_ASCENDING) {
	    		return true;
	    	}
	    	return false;
	    }

	    /**
	     * Mark this sub-clause ascending.
	     */
	    public void setAscending(boolean set) {
	        setPostfixOps(toggleOperator(getPostfixOps(), POSTFIX_OPCODE_ASCENDING, set));
	    }

	    /**
	     * Toggle the given bit in the opcode, or set it when toggle is false.
	     */
	    private int toggleOperator(int opcode, int bit, boolean toggle) {
	    	// false ORs the bit in; true XORs it, so calling with true twice restores the original
	    	// value.
	    	if (!toggle) {
	    		opcode |= bit;
	    	} else {
	    		opcode ^= bit;
	    	}
	    	return opcode;
	    }
	    /**
	     * See if this sub-clause is marked descending.
	     */
	    public boolean isDescending() {
	    	if ((getPostfixOps() & POSTFIX_OPCODE_DESCENDING) == POSTFIX_OPCODE_DESCENDING) {
	    		return true;
	    	}
	    	return false;
	    }

	    /**
	     * Mark this sub-clause Descending.
	     */
	    public void setDescending(boolean set) {
	        setPostfixOps(toggleOperator(getPostfixOps(), POSTFIX_OPCODE_DESCENDING, set));
	    }

	    /**
	     * See if this sub-clause is marked emptyGreatest.
	     */
	    public boolean isEmptyGreatest() {
	    	if ((getPostfixOps() & POSTFIX_OPCODE_EMPTY_GREATEST) == POSTFIX_OPCODE_EMPTY_GREATEST) {
	    		return true;
	    	}
	    	return false;
	    }

	    /**
	     * Mark this sub-clause emptyGreatest.
	     */
	    public void setEmptyGreatest(boolean set) {
	        setPostfixOps(toggleOperator(getPostfixOps(), POSTFIX_OPCODE_EMPTY_GREATEST, set));
	    }

	    /**
	     * See if this sub-clause is marked emptyLeast.
	     */
	    public boolean isEmptyLeast() {
	    	if ((getPostfixOps() & POSTFIX_OPCODE_EMPTY_LEAST) == POSTFIX_OPCODE_EMPTY_LEAST) {
	    		return true;
	    	}
	    	return false;
	    }

	    /**
	     * Mark this sub-clause emptyLeast.
	     */
	    public void setEmptyLeast(boolean set) {
	        setPostfixOps(toggleOperator(getPostfixOps(), POSTFIX_OPCODE_EMPTY_LEAST, set));
	    }

	    public int getType() {
	        return Function.CLAUSE_SINGLE;
	    }

	    public String toString()
	    {
	        XQuerySourceWriter sw = new XQuerySourceWriter(4);
	        toString(sw);
	        return sw.toString();
	    }

	    public List getSourcePaths()
	    {
	        ArrayList paths = new ArrayList();
	        if(getNestedFunction() != null)
	            paths.addAll(getNestedFunction().getSourcePaths());
	        return paths;
	    }

	    public List getAllSourcePaths()
	    {
	        ArrayList paths = new ArrayList();
	        if(getNestedFunction() != null)
	            paths.addAll(getNestedFunction().getAllSourcePaths());
	        return paths;
	    }

	    public Object clone()
	    {
	        try
	        {
	            // Copies come from super.clone(); no field of this class is duplicated here.
	            return super.clone();
	        }
	        catch(CloneNotSupportedException e)
	        {
	            return null;
	        }
	    }

	    public String getLHSCellValue()
	    {
	    	switch (getClauseType()) {
	        case CLAUSE_TYPE_FOR:
	        case CLAUSE_TYPE_LET:
	        case CLAUSE_TYPE_CASE:
	        	return getLHSExpressionValue();
	        // For ORDER the ordering expression lives in the nested function, so the left cell
	        // shows the RHS and the right cell shows the postfix flags.
	        case CLAUSE_TYPE_ORDER:
	        	/**
	        	 * For the order clause, the left cell shows the ordering expression.
	        	 */
	        	return getRHSExpressionValue();
	    	}
	    	return null;
	    }

	    public String getRHSCellValue()
	    {
	    	switch (getClauseType()) {
	        case CLAUSE_TYPE_FOR:
	        case CLAUSE_TYPE_LET:
	        case CLAUSE_TYPE_CASE:
	        	/**
	        	 * If this is for, let or case, select the nested function value on the right.
	        	 */
	        	return getRHSExpressionValue();
	        case CLAUSE_TYPE_ORDER:
	        	/**
	        	 * If this is the order clause, then select the postfixops.
	        	 */
	        	return getPostfixOpText();
	    	}
	    	return null;
	    }

	    public String getLHSPageValue()
	    {
	    	switch (getClauseType()) {
	        case CLAUSE_TYPE_FOR:
	        case CLAUSE_TYPE_LET:
	        case CLAUSE_TYPE_CASE:
	    		return getLHSExpressionValue();
	        // The page view swaps the cell layout for ORDER: flags on the left, expression on the
	        // right.
	        case CLAUSE_TYPE_ORDER:
	        	return getPostfixOpText();
	    	}
	    	return null;
	    }

	    public String getRHSPageValue()
	    {
	    	switch (getClauseType()) {
	        case CLAUSE_TYPE_FOR:
	        case CLAUSE_TYPE_LET:
	        case CLAUSE_TYPE_CASE:
	    		return getRHSExpressionValue();
	        case CLAUSE_TYPE_ORDER:
	        	return getRHSExpressionValue();
	    	}
	    	return null;
	    }

	    public boolean equals(Object obj)
	    {
	        if(obj != null && (obj instanceof ClauseSingle))
	        {
	            ClauseSingle cs = (ClauseSingle)obj;
	            if(this == cs) return true;
	            // Compares rendered cell text, not object identity, so two sub-clauses that
	            // display the same are equal.
	            if(!getLHSCellValue().equals(cs.getLHSCellValue())) return false;
	            return getRHSCellValue().equals(cs.getRHSCellValue()); 
	        }
	        return false;
	    }
	}
}
